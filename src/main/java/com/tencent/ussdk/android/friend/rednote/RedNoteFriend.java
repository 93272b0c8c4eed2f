/*
 * Bridges the generic friend-sharing interface to the RedNote share SDK, which supports only
 * dialog picture and dialog video shares. The constructor registers the app with the SDK once and
 * installs RedNoteShareCallbackHandler as the SDK's single share callback. share first checks
 * initialisation and whether the RedNote app can take a note, then downloads the media through
 * MediaDownloadTools. It then builds an XhsNote in shareImages or shareVideos. Each share parks
 * its own XhsShareCallback in the handler's static map before calling shareNote, so the handler
 * can route the SDK's result back to that request's listener.
 */
package com.tencent.ussdk.android.friend.rednote;

import android.content.Context;
import android.net.Uri;

import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.api.relation.USSDKFriendReqInfo;
import com.tencent.ussdk.android.base.relation.USSDKFriendBase;
import com.tencent.ussdk.android.friend.rednote.common.RedNoteFileProvider;
import com.tencent.ussdk.android.friend.rednote.common.RedNoteShareLogger;
import com.tencent.ussdk.android.tools.MediaDownloadTools;
import com.tencent.ussdk.android.tools.MetaDataUtils;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;
import com.xingin.xhssharesdk.XhsShareSdkTools;
import com.xingin.xhssharesdk.callback.XhsShareCallback;
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback;
import com.xingin.xhssharesdk.core.XhsShareSdk;
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig;
import com.xingin.xhssharesdk.model.other.VersionCheckResult;
import com.xingin.xhssharesdk.model.sharedata.XhsImageInfo;
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean;
import com.xingin.xhssharesdk.model.sharedata.XhsNote;
import com.xingin.xhssharesdk.model.sharedata.XhsVideoInfo;
import com.xingin.xhssharesdk.model.sharedata.XhsVideoResourceBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every public entry point reports its outcome only through the optional listener; a null listener
 * silently drops the result.
 */
public class RedNoteFriend extends USSDKFriendBase {
    /**
     * Upper bound checked in shareImages: 18 downloaded images pass, 19 are rejected with code 11.
     */
    private static final int MAX_IMAGE_COUNT = 18;

    /**
     * Stays null when the constructor gets a null context, which makes share answer code 17 "Need
     * Init".
     */
    private Context mCtx = null;

    public RedNoteFriend(Context context) {
        super(context);
        IMLogger.d("RedNoteFriend constructor called");

        // Returning here leaves the SDK unregistered and mCtx null, so later share calls stop at
        // their init check.
        if (context == null) {
            IMLogger.e("Global activity is null, please init first");
            return;
        }
     
        if (mCtx == null) {
            mCtx = context;

            // Read from application meta-data and defaults to false; it switches both the SDK's
            // own logging and the extra RedNoteShareLogger.
            boolean isDebug = MetaDataUtils.readFromApplication(mCtx, "USSDK_DEBUG", false);
            IMLogger.d("isDebug: " + isDebug);

            // Derived from the host package, e.g. "com.example.app" gives
            // "com.example.app.rednote.fileprovider"; this must match the FileProvider authority
            // the app declares, or the file URIs handed to RedNote cannot be resolved.
            String fileProviderAuthority = mCtx.getPackageName() + ".rednote.fileprovider";
            // The SDK cache directory is pointed at the same folder MediaDownloadTools downloads
            // into, so the shared files and the SDK cache live together.
            XhsShareGlobalConfig xhsShareGlobalConfig = new XhsShareGlobalConfig()
                    .setEnableLog(isDebug)
                    .setClearCacheWhenShareComplete(true)
                    .setCacheDirPath(MediaDownloadTools.getDownloadPath(mCtx))
                    .setFileProviderAuthority(fileProviderAuthority);
            if (isDebug) {
                IMLogger.d("setShareLogger");
                xhsShareGlobalConfig.setShareLogger(new RedNoteShareLogger());
            }

            // Without an app id registration is skipped, and so is installing the shared callback
            // handler below.
            String appid = MetaDataUtils.readFromApplication(mCtx, "USSDK.RedNoteAppId", "");
            IMLogger.d("RedNote appid is " + appid);
            if (T.ckIsEmpty(appid)) {
                IMLogger.e("RedNote appid is empty");
                return;
            }

            // Registration is asynchronous; its outcome is only logged, and share does not wait
            // for or check it.
            XhsShareSdk.registerApp(mCtx, appid, xhsShareGlobalConfig, new XhsShareRegisterCallback() {
                @Override
                public void onSuccess() {
                    IMLogger.d("RedNote register success");
                }

                @Override
                public void onError(int code, String msg, Exception e) {
                    IMLogger.e("RedNote register error, code: " + code + ", msg: " + msg);
                }
            });

            // One process-wide handler; per-request listeners are reached through
            // RedNoteShareCallbackHandler.mRedNoteMessageQueue rather than by replacing this
            // callback.
            XhsShareSdk.setShareCallback(new RedNoteShareCallbackHandler());
        }
    }

    @Override
    public void invite(USSDKFriendReqInfo info, USSDKResultListener listener, Object... objs) {
        IMLogger.d("Not Support");
        if (listener != null) {
            USSDKResult result = new USSDKResult(7);
            listener.onResult(result);
        }
    }

    @Override
    public void share(USSDKFriendReqInfo info, USSDKResultListener listener, Object... objs) {
        IMLogger.d("RedNote share with info: " + info.toString());

        if (mCtx == null) {
            IMLogger.e("Global activity is null, please init first");
            if (listener != null) {
                USSDKResult result = new USSDKResult(17, "Need Init");
                listener.onResult(result);
            }
            return;
        }

        // A check code of -1 or -2 ends the share with code 15, each with its own message; any
        // other code lets the share continue.
        VersionCheckResult checkResult = XhsShareSdkTools.isSupportShareNote(mCtx);
        if (checkResult.checkResultCode == -1) {
            IMLogger.e("RedNote App not installed");
            if (listener != null) {
                USSDKResult result = new USSDKResult(15, "RedNote App not installed");
                listener.onResult(result);
            }
            return;
        } else if (checkResult.checkResultCode == -2) {
            IMLogger.e("RedNote App version not support");
            if (listener != null) {
                USSDKResult result = new USSDKResult(15, "RedNote App version not support");
                listener.onResult(result);
            }
            return;
        }

        share(info, listener);
    }

    @Override
    public void sendMessage(USSDKFriendReqInfo info, USSDKResultListener listener, Object... objs) {
        IMLogger.d("Not Support");
        if (listener != null) {
            USSDKResult result = new USSDKResult(7);
            listener.onResult(result);
        }
    }

    @Override
    public String getChannelId() {
        // An empty channel id is returned for this channel.
        return "";
    }

    @Override
    public String getSdkSceneId(String method, USSDKFriendReqInfo info) {
        if ("share".equals(method)) {
            if (info.type == USSDKFriendReqInfo.TYPE_SILENT_PICTURE || info.type == USSDKFriendReqInfo.TYPE_DIALOG_PICTURE) {
                return "62";
            } else if (info.type == USSDKFriendReqInfo.TYPE_SILENT_VIDEO || info.type == USSDKFriendReqInfo.TYPE_DIALOG_VIDEO) {
                return "63";
            }
        }
        return "";
    }

    /**
     * Dispatches on info.type; only the two dialog types lead to an actual share, and all other
     * types answer code 7. Results arrive later from download and SDK callbacks, not from this
     * call.
     */
    public void share(final USSDKFriendReqInfo info, final USSDKResultListener listener) {
        switch (info.type) {
            case USSDKFriendReqInfo.TYPE_DIALOG_PICTURE: {
                // An empty image path fails fast with code 11 before any download starts.
                if (T.ckIsEmpty(info.imagePath)) {
                    IMLogger.d("imagePath is empty");
                    if (listener != null) {
                        USSDKResult result = new USSDKResult(11);
                        listener.onResult(result);
                    }
                    return;
                }

                // imagePath holds one or more comma-separated URLs, e.g. "a.jpg,b.jpg" becomes two
                // downloads.
                String[] urls = info.imagePath.split(",");
                // shareImages only runs once every URL has downloaded; a single failure reports
                // code 11 with the downloader's message.
                MediaDownloadTools.download(mCtx, urls, new MediaDownloadTools.OnMediaDownloadListener() {
                    @Override
                    public void onAllMediaDownloaded(List<String> pathList) {
                        IMLogger.d("All media downloaded, start share image with: " + pathList);
                        shareImages(pathList.toArray(new String[0]), info.title, info.content, info.extraJson, listener);
                    }

                    @Override
                    public void onMediaDownloadFailed(String errorMsg) {
                        IMLogger.d("Media download failed, error: " + errorMsg);
                        if (listener != null) {
                            USSDKResult result = new USSDKResult(11, errorMsg);
                            listener.onResult(result);
                        }
                    }
                });
            }
                break;
            case USSDKFriendReqInfo.TYPE_DIALOG_VIDEO: {
                // Video shares take exactly one URL, so an empty path or one containing a comma is
                // rejected with code 11.
                if (T.ckIsEmpty(info.videoPath) || info.videoPath.contains(",")) {
                    IMLogger.d("videoPath is invalid");
                    if (listener != null) {
                        USSDKResult result = new USSDKResult(11);
                        listener.onResult(result);
                    }
                    return;
                }

                String[] videoUrl = new String[1];
                videoUrl[0] = info.videoPath;
                MediaDownloadTools.download(mCtx, videoUrl, new MediaDownloadTools.OnMediaDownloadListener() {
                    @Override
                    public void onAllMediaDownloaded(List<String> pathList) {
                        IMLogger.d("video path downloaded " + pathList);
                        // One URL was requested, so the first entry is the local video file.
                        final String downVideoPath = pathList.get(0);
                        // The thumbnail is downloaded only after the video succeeds; if that
                        // second download fails, the whole share fails with code 11 even though
                        // the video is ready.
                        if (!T.ckIsEmpty(info.thumbPath)) {
                            String[] thumbUris = new String[1];
                            thumbUris[0] = info.thumbPath;
                            MediaDownloadTools.download(mCtx, thumbUris, new MediaDownloadTools.OnMediaDownloadListener() {
                                @Override
                                public void onAllMediaDownloaded(List<String> pathList) {
                                    IMLogger.d("thumb path downloaded " + pathList);
                                    final String downThumbPath = pathList.get(0);
                                    shareVideos(downVideoPath, info.title, info.content, downThumbPath, info.extraJson, listener);
                                }

                                @Override
                                public void onMediaDownloadFailed(String errorMsg) {
                                    IMLogger.d("Media download failed, error: " + errorMsg);
                                    if (listener != null) {
                                        USSDKResult result = new USSDKResult(11, errorMsg);
                                        listener.onResult(result);
                                    }
                                }
                            });
                        } else {
                            // With no thumbnail, shareVideos builds the note without a cover.
                            shareVideos(downVideoPath, info.title, info.content, null, info.extraJson, listener);
                        }
                    }

                    @Override
                    public void onMediaDownloadFailed(String errorMsg) {
                        IMLogger.d("Media download failed, error: " + errorMsg);
                        if (listener != null) {
                            USSDKResult result = new USSDKResult(11, errorMsg);
                            listener.onResult(result);
                        }
                    }
                });
            }
                break;
            // Silent picture shares are not sent through RedNote and report code 7.
            case USSDKFriendReqInfo.TYPE_SILENT_PICTURE: {
                IMLogger.d("Not Support share type: " + info.type);
                if (listener != null) {
                    USSDKResult result = new USSDKResult(7);
                    listener.onResult(result);
                }
            }
                break;
            case USSDKFriendReqInfo.TYPE_SILENT_VIDEO: {
                IMLogger.d("Not Support share type: " + info.type);
                if (listener != null) {
                    USSDKResult result = new USSDKResult(7);
                    listener.onResult(result);
                }
            }
                break;
            // Any type not listed above also reports code 7.
            default:
                IMLogger.d("Not Support share type: " + info.type);
                if (listener != null) {
                    USSDKResult result = new USSDKResult(7);
                    listener.onResult(result);
                }
                break;
        }
    }

    /**
     * Builds a single-video note from already downloaded local paths, registers this request's
     * result callback and hands the note to the RedNote SDK. An empty videoPath reports code 11
     * instead of sharing.
     */
    private void shareVideos(String videoPath, String title, String content, String thumbPath, String extraJson, final USSDKResultListener listener) {
        IMLogger.d("shareVideos with videoPath: " + videoPath + " title: " + title + " content: " + content + " extraJson: " + extraJson);

        XhsNote xhsNoteInfo = new XhsNote();
        xhsNoteInfo.setTitle(title);
        xhsNoteInfo.setContent(content);

        if (!T.ckIsEmpty(videoPath)) {
            // Local paths are turned into content URIs through the file provider configured in the
            // constructor.
            Uri fileUri = RedNoteFileProvider.getFileUri(videoPath);

            XhsVideoResourceBean xhsVideoResourceBean = new XhsVideoResourceBean(fileUri);
            XhsVideoInfo xhsVideoInfo = null;
            // A cover is attached only when a thumbnail was downloaded; otherwise the video-only
            // XhsVideoInfo constructor is used.
            if (!T.ckIsEmpty(thumbPath)) {
                IMLogger.d("share video with videoPath & thumbPath");
                // 目前只支持1个封面
                Uri thumbFileUri = RedNoteFileProvider.getFileUri(thumbPath);
                XhsImageResourceBean xhsImageResourceBean = new XhsImageResourceBean(thumbFileUri);
                xhsVideoInfo = new XhsVideoInfo(xhsVideoResourceBean, xhsImageResourceBean);
            } else {
                IMLogger.d("share video with videoPath");
                xhsVideoInfo = new XhsVideoInfo(xhsVideoResourceBean);
            }
            xhsNoteInfo.setVideoInfo(xhsVideoInfo);

            // The callback lives under the fixed key RED_NOTE_SHARE_CALLBACK, so only one share
            // can be pending; a newer share replaces the callback of an older one that has not
            // finished.
            RedNoteShareCallbackHandler.mRedNoteMessageQueue.put(RedNoteShareCallbackHandler.RED_NOTE_SHARE_CALLBACK, new XhsShareCallback() {
                @Override
                public void onSuccess(String sessionId) {
                    IMLogger.d("onSuccess: " + sessionId);
                    if (listener != null) {
                        // Code 1 is the success result passed to the listener.
                        USSDKResult result = new USSDKResult(1);
                        listener.onResult(result);
                    }
                    // Removing the entry after answering keeps a later SDK callback from reaching
                    // this listener a second time.
                    RedNoteShareCallbackHandler.mRedNoteMessageQueue.remove(RedNoteShareCallbackHandler.RED_NOTE_SHARE_CALLBACK);
                }

                @Override
                public void onError(String sessionId, int errorCode, String errorMsg, Throwable throwable) {
                    IMLogger.e("onError, sessionId: " + sessionId + ", errorCode: " + errorCode + ", errorMsg: " + errorMsg);
                    if (listener != null) {
                        // Code 9999 carries the SDK's own error code and message through to the
                        // listener.
                        USSDKResult result = new USSDKResult(9999, errorCode, errorMsg);
                        listener.onResult(result);
                    }
                    RedNoteShareCallbackHandler.mRedNoteMessageQueue.remove(RedNoteShareCallbackHandler.RED_NOTE_SHARE_CALLBACK);
                }

                @Override
                public void onError2(String sessionId, int newErrorCode, int oldErrorCode, String errorMsg, Throwable throwable) {
                    IMLogger.e("onError2, sessionId: " + sessionId + ", newErrorCode: " + newErrorCode + ", oldErrorCode: " + oldErrorCode + ", errorMsg: " + errorMsg);
                    if (listener != null) {
                        // Only the new error code is forwarded; the old one appears in the log
                        // alone.
                        USSDKResult result = new USSDKResult(9999, newErrorCode, errorMsg);
                        listener.onResult(result);
                    }
                    RedNoteShareCallbackHandler.mRedNoteMessageQueue.remove(RedNoteShareCallbackHandler.RED_NOTE_SHARE_CALLBACK);
                }
            });
            // Must come after the callback is stored, since the handler can only dispatch to
            // entries already in the map.
            XhsShareSdk.shareNote(mCtx, xhsNoteInfo);
        } else {
            IMLogger.e("Invalid parameters: RedNote supports only one video");
            if (listener != null) {
                USSDKResult result = new USSDKResult(11, "invalid parameters, RedNote support only one video");
                listener.onResult(result);
            }
        }
    }

    /**
     * Builds a multi-image note from downloaded local paths, checks the image count, registers
     * this request's result callback and starts the share.
     */
    private void shareImages(String[] imagePaths, String title, String content, String extraJson, final USSDKResultListener listener) {
        IMLogger.d("shareImages with imagePaths: " +
                Arrays.toString(imagePaths) + " title: " + title + " content: " + content + " extraJson: " + extraJson);

        XhsNote xhsNoteInfo = new XhsNote();
        xhsNoteInfo.setTitle(title);
        xhsNoteInfo.setContent(content);

        // The image list is built from the downloaded paths; an empty result or one above
        // MAX_IMAGE_COUNT stops here with code 11.
        ArrayList<XhsImageResourceBean> imageResourcesList = RedNoteFileProvider.getImageUris(imagePaths);
        if (imageResourcesList.isEmpty()) {
            IMLogger.e("Invalid parameters: no valid images");
            if (listener != null) {
                USSDKResult result = new USSDKResult(11, "invalid parameters");
                listener.onResult(result);
            }
            return;
        } else if (imageResourcesList.size() > MAX_IMAGE_COUNT) {
            IMLogger.e("Invalid parameters: number of images must be less than " + MAX_IMAGE_COUNT);
            if (listener != null) {
                USSDKResult result = new USSDKResult(11, "invalid parameters, number of images must be less than " + MAX_IMAGE_COUNT);
                listener.onResult(result);
            }
            return;
        }

        // All checked images go into one XhsImageInfo, in download order.
        XhsImageInfo xhsImageInfo = new XhsImageInfo(imageResourcesList);
        xhsNoteInfo.setImageInfo(xhsImageInfo);

        // Same single-slot registration as in shareVideos: the fixed key allows one pending share,
        // and each callback removes itself once it has answered.
        RedNoteShareCallbackHandler.mRedNoteMessageQueue.put(RedNoteShareCallbackHandler.RED_NOTE_SHARE_CALLBACK, new XhsShareCallback() {
            @Override
            public void onSuccess(String sessionId) {
                IMLogger.d("onSuccess: " + sessionId);
                if (listener != null) {
                    USSDKResult result = new USSDKResult(1);
                    listener.onResult(result);
                }
                RedNoteShareCallbackHandler.mRedNoteMessageQueue.remove(RedNoteShareCallbackHandler.RED_NOTE_SHARE_CALLBACK);
            }

            @Override
            public void onError(String sessionId, int errorCode, String errorMsg, Throwable throwable) {
                IMLogger.e("onError, sessionId: " + sessionId + ", errorCode: " + errorCode + ", errorMsg: " + errorMsg);
                if (listener != null) {
                    USSDKResult result = new USSDKResult(9999, errorCode, errorMsg);
                    listener.onResult(result);
                }
                RedNoteShareCallbackHandler.mRedNoteMessageQueue.remove(RedNoteShareCallbackHandler.RED_NOTE_SHARE_CALLBACK);
            }

            @Override
            public void onError2(String sessionId, int newErrorCode, int oldErrorCode, String errorMsg, Throwable throwable) {
                IMLogger.e("onError2, sessionId: " + sessionId + ", newErrorCode: " + newErrorCode + ", oldErrorCode: " + oldErrorCode + ", errorMsg: " + errorMsg);
                if (listener != null) {
                    USSDKResult result = new USSDKResult(9999, newErrorCode, errorMsg);
                    listener.onResult(result);
                }
                RedNoteShareCallbackHandler.mRedNoteMessageQueue.remove(RedNoteShareCallbackHandler.RED_NOTE_SHARE_CALLBACK);
            }
        });
        // Called only after the callback is stored so the handler can route the result.
        XhsShareSdk.shareNote(mCtx, xhsNoteInfo);
    }
}

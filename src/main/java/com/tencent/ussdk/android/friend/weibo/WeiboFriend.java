/*
 * Sends share requests to the Weibo app for text, links, images and videos, and reports each
 * outcome to a USSDKResultListener as a USSDKResult code. The constructor runs initWeibo, which
 * reads the app id and options from application metadata and registers the static mWBAPI. share
 * checks the API level, mWBAPI and whether the Weibo app is installed, then prepareMessageShare
 * picks a builder by request type. The builders for links with thumbnails, images and videos first
 * download media through MediaDownloadTools and continue in its callback. Every builder ends in
 * beginWeiboShare, which opens a proxy activity to launch the share and read its result.
 */
package com.tencent.ussdk.android.friend.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.sina.weibo.sdk.api.MultiImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoSourceObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.api.relation.USSDKFriendReqInfo;
import com.tencent.ussdk.android.base.USSDKProxyActivity;
import com.tencent.ussdk.android.base.relation.USSDKFriendBase;
import com.tencent.ussdk.android.friend.weibo.common.WeiboFileProvider;
import com.tencent.ussdk.android.friend.weibo.common.WeiboHelper;
import com.tencent.ussdk.android.tools.MediaDownloadTools;
import com.tencent.ussdk.android.tools.MetaDataUtils;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微博分享
 */
public class WeiboFriend extends USSDKFriendBase {
    /**
     * Application context set once in initWeibo. Once it is non-null, later initWeibo calls on
     * this instance return at once, and it is the context handed to downloads and file-provider
     * lookups. It stays null only when the API-level check rejects the device.
     */
    private Context mCtx = null;
    /**
     * Static, so one registered API object is shared by every instance. It stays null until
     * initWeibo gets past the app-id check, and share answers code 11 while it is null.
     */
    public static IWBAPI mWBAPI = null;

    public WeiboFriend(Context ctx) {
        super(ctx);
        initWeibo(ctx);
    }

    public void initWeibo(Context ctx) {
        // Returns before mCtx is set, so on devices below API 22 mWBAPI is never created; share
        // repeats this check and answers code 7.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            IMLogger.e("weibo api is not support, min sdk version is 22");
            return;
        }

        // Guards against registering twice from the same instance. Because mCtx is assigned before
        // the app-id check, a missing app id is not retried by a later call.
        if (mCtx != null) {
            return;
        }

        mCtx = ctx.getApplicationContext();

        // The default 0 becomes the string "0" through String.valueOf, so a missing metadata entry
        // is rejected by the equals check below, the same as an empty one.
        String appId = String.valueOf(MetaDataUtils.readFromApplication(mCtx, "USSDK.WeiboAppId",  0));
        if (T.ckIsEmpty(appId) || appId.equals("0")) {
            IMLogger.e("Weibo appid is empty, did you forget to config?");
            return;
        }

        // Redirect URL and scope fall back to empty strings when not configured; only the app id
        // is required.
        String redirectUrl = MetaDataUtils.readFromApplication(mCtx, "USSDK.WeiboRedirectUrl",  "");
        String scope = MetaDataUtils.readFromApplication(mCtx, "USSDK.WeiboScope",  "");

        AuthInfo authInfo = new AuthInfo(mCtx, appId, redirectUrl, scope);
        mWBAPI = WBAPIFactory.createWBAPI(mCtx);
        // The USSDK_DEBUG metadata flag turns Weibo SDK logging on; it is off by default.
        boolean debug = MetaDataUtils.readFromApplication(mCtx, "USSDK_DEBUG",  false);
        mWBAPI.setLoggerEnable(debug);
        // mWBAPI is already assigned before registration reports back, and this listener only
        // logs. share tests mWBAPI for null, not whether registration succeeded.
        mWBAPI.registerApp(mCtx, authInfo, new SdkListener() {
            @Override
            public void onInitSuccess() {
                IMLogger.d("init success");
            }

            @Override
            public void onInitFailure(Exception e) {
                IMLogger.e("init failure", e);
            }
        });
    }

    @Override
    public String getChannelId() {
        return "";
    }

    @Override
    public void invite(USSDKFriendReqInfo info, USSDKResultListener listener, Object... objects) {
        IMLogger.d("invite called" + info.toString());
        if (listener != null) {
            listener.onResult(new USSDKResult(7, "not support"));
        }
    }

    @Override
    public void share(USSDKFriendReqInfo info, USSDKResultListener listener, Object... objects) {
        IMLogger.d("share called" + info.toString());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            IMLogger.e("weibo api is not support, min sdk version is 22");

            if (listener != null) {
                listener.onResult(new USSDKResult(7, "weibo api is not support"));
            }
            return;
        }

        if (mWBAPI == null) {
            IMLogger.e("weibo api is null");

            if (listener != null) {
                listener.onResult(new USSDKResult(11, "weibo api is null"));
            }
            return;
        }

        if (!mWBAPI.isWBAppInstalled()) {
            IMLogger.d("weibo app is not installed");
            if (listener != null) {
                listener.onResult(new USSDKResult(15, "weibo app is not installed"));
            }
            return;
        }

        prepareMessageShare(info, listener);
    }

    @Override
    public void sendMessage(USSDKFriendReqInfo info, USSDKResultListener listener, Object... objects) {
        IMLogger.d("sendMessage called" + info.toString());
        if (listener != null) {
            listener.onResult(new USSDKResult(7, "not support"));
        }
    }

    @Override
    public String getSdkSceneId(String method, USSDKFriendReqInfo info) {
        if ("share".equals(method)) {
            if (info.type == USSDKFriendReqInfo.TYPE_SILENT_VIDEO || info.type == USSDKFriendReqInfo.TYPE_DIALOG_VIDEO) {
                return "35";
            } else if (info.type == USSDKFriendReqInfo.TYPE_SILENT_PICTURE || info.type == USSDKFriendReqInfo.TYPE_DIALOG_PICTURE) {
                return "34";
            } else if (info.type == USSDKFriendReqInfo.TYPE_SILENT_LINK || info.type == USSDKFriendReqInfo.TYPE_DIALOG_LINK) {
                return "33";
            } else if (info.type == USSDKFriendReqInfo.TYPE_SILENT_TEXT || info.type == USSDKFriendReqInfo.TYPE_DIALOG_TEXT) {
                return "32";
            }
        }
        return "";
    }

    /**
     * 准备消息分享，根据info.type判断分享的内容，然后调用对应的分享方法
     */
    private void prepareMessageShare(USSDKFriendReqInfo info, final USSDKResultListener listener) {
        // Only the four dialog types reach a builder. Silent types, although getSdkSceneId gives
        // them scene ids, fall to the default branch and get code 7.
        switch (info.type) {
            case USSDKFriendReqInfo.TYPE_DIALOG_TEXT:
                shareText(info, listener);
                break;
            case USSDKFriendReqInfo.TYPE_DIALOG_LINK:
                shareLink(info, listener);
                break;
            case USSDKFriendReqInfo.TYPE_DIALOG_PICTURE:
                shareImage(info, listener);
                break;
            case USSDKFriendReqInfo.TYPE_DIALOG_VIDEO:
                shareVideo(info, listener);
                break;
            default:
                IMLogger.e("Not support");
                if (listener != null) {
                    listener.onResult(new USSDKResult(7, "not support"));
                }
                break;
        }
    }

    /**
     * 分享纯文本，可直接走分享流程
     * @param info 好友分享数据类:{@link USSDKFriendReqInfo}
     * @param listener 接收回调结果的监听器:USSDKResultListener
     */
    private void shareText(USSDKFriendReqInfo info, USSDKResultListener listener) {
        IMLogger.d("share text with info: " + info.toString());
        // Text is the only payload here, so an empty content string fails with code 11 and nothing
        // is sent.
        if (T.ckIsEmpty(info.content)) {
            IMLogger.e("content is empty");
            if (listener != null) {
                listener.onResult(new USSDKResult(11, "content is empty"));
            }
            return;
        }
        WeiboMultiMessage weiboMultiMessage = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        textObject.text = info.content;
        weiboMultiMessage.textObject = textObject;

        beginWeiboShare(weiboMultiMessage, info, listener);
    }

    /**
     * 分享链接，这里需要判断link是否为空，如果为空则return
     * 如果分享link链接时，如果带入缩略图，那么需要下载缩略图
     * 下载完成后设置缩略图数据实现分享
     * @param info 好友分享数据类:{@link USSDKFriendReqInfo}
     * @param listener 接收回调结果的监听器:USSDKResultListener
     */
    private void shareLink(USSDKFriendReqInfo info, USSDKResultListener listener) {
        IMLogger.d("share link with info: " + info.toString());
        // The link becomes the webpage actionUrl and is the only required field; title and content
        // may be empty.
        if (T.ckIsEmpty(info.link)) {
            IMLogger.e("link is empty");
            if (listener != null) {
                listener.onResult(new USSDKResult(11, "link is empty"));
            }
            return;
        }

        final WeiboMultiMessage weiboMultiMessage = new WeiboMultiMessage();
        final WebpageObject webpageObject = new WebpageObject();
        webpageObject.title = info.title;
        webpageObject.description = info.content;
        webpageObject.actionUrl = info.link;
        String thumbPath = info.thumbPath;
        // Without a thumbnail the share starts synchronously. With one, it starts only from the
        // download callback below.
        if (T.ckIsEmpty(thumbPath)) {
            IMLogger.d("thumbPath is empty, share directly");
            weiboMultiMessage.mediaObject = webpageObject;
            beginWeiboShare(weiboMultiMessage, info, listener);
            return;
        }

        IMLogger.d("thumbPath is not empty, download thumb path: " + thumbPath);

        // downloadBitmaps takes an array, so the single path is wrapped in one, and only the first
        // returned bitmap is used.
        String[] thumbPaths = new String[] { thumbPath };
        MediaDownloadTools.downloadBitmaps(mCtx, thumbPaths, new MediaDownloadTools.OnBitmapDownloadListener() {
            @Override
            public void onAllBitmapDownloaded(List<Bitmap> bitmaps) {
                // An empty download result or empty thumbnail bytes answer code 11 (bad data),
                // while the failure callback answers code 21 (download failed).
                if (bitmaps == null || bitmaps.isEmpty()) {
                    if (listener != null) {
                        listener.onResult(new USSDKResult(11, "thumb path data is invalid"));
                    }
                    return;
                }

                Bitmap firstBitmap = bitmaps.get(0);
                byte[] thumbData = MediaDownloadTools.bitmapToByteArray(firstBitmap);
                if (thumbData != null && thumbData.length > 0) {
                    IMLogger.d("thumbData is valid, share with thumbData");
                    webpageObject.thumbData = thumbData;
                    weiboMultiMessage.mediaObject = webpageObject;
                    beginWeiboShare(weiboMultiMessage, info, listener);
                } else  {
                    if (listener != null) {
                        listener.onResult(new USSDKResult(11, "thumb path data is invalid"));
                    }
                }
            }

            @Override
            public void onBitmapDownloadFailed(String message) {
                if (listener != null) {
                    listener.onResult(new USSDKResult(21, "thumb path data is invalid"));
                }
            }
        });
    }

    /**
     * 分享图片，这里需要判断imagePath是否为空，如果不为空，那么需要判断有几张图片
     * 先下载图片，下载完成后再分享
     * @param info 好友分享数据类:{@link USSDKFriendReqInfo}
     * @param listener 接收回调结果的监听器:USSDKResultListener
     */
    private void shareImage(final USSDKFriendReqInfo info, final USSDKResultListener listener) {
        IMLogger.d("share image with info: " + info.toString());
        if (T.ckIsEmpty(info.imagePath)) {
            IMLogger.e("image path is empty");
            if (listener != null) {
                listener.onResult(new USSDKResult(11, "image path is empty"));
            }
            return;
        }

        // imagePath is a comma-separated list, and the count is checked before anything is
        // downloaded. String.split drops trailing empty pieces, so "a.jpg," counts as 1 path, but
        // ",a.jpg" counts as 2 with an empty first entry.
        String[] imagePaths = info.imagePath.split(",");
        int validCount = imagePaths.length;
        if (validCount < WeiboHelper.MIN_IMAGE_COUNT || validCount > WeiboHelper.MAX_IMAGE_COUNT) {
            IMLogger.e("image count is wrong, count: " + validCount + "only support 1-18 images");
            if (listener != null) {
                listener.onResult(new USSDKResult(11, "image count is wrong"));
            }
            return;
        } else {
            // The download runs asynchronously; on success the List overload of shareImage
            // continues with local file paths, and on failure the listener gets code 21.
            MediaDownloadTools.download(mCtx, imagePaths, new MediaDownloadTools.OnMediaDownloadListener() {
                @Override
                public void onAllMediaDownloaded(List<String> filePaths) {
                    shareImage(filePaths, info, listener);
                }

                @Override
                public void onMediaDownloadFailed(String message) {
                    IMLogger.e("download image failed: " + message);
                    if (listener != null) {
                        listener.onResult(new USSDKResult(21, "download image failed"));
                    }
                }
            });
        }
    }

    /**
     * 分享图片，走到这里说明图片文件已经下载完成
     */
    private void shareImage(List<String> filePaths, USSDKFriendReqInfo info, USSDKResultListener listener) {
        IMLogger.d("share image with info: " + info.toString());
        // Runs only after the download finishes, so these paths are local files, not the caller's
        // original sources.
        if (filePaths == null || filePaths.isEmpty()) {
            IMLogger.e("image path is empty");
            if (listener != null) {
                listener.onResult(new USSDKResult(11, "image path is empty"));
            }
            return;
        }

        WeiboMultiMessage weiboMultiMessage = new WeiboMultiMessage();
        // Content is optional for images and is attached as text next to them; without it the
        // message carries images only.
        if (!T.ckIsEmpty(info.content)) {
            IMLogger.d("share image with content: " + info.content);
            TextObject textObject = new TextObject();
            textObject.text = info.content;
            weiboMultiMessage.textObject = textObject;
        }

        IMLogger.d("share image with filePaths: " + filePaths);

        // Local paths are turned into content URIs through WeiboFileProvider. If no URI comes
        // back, the code falls through to the code-11 answer at the end of this method.
        ArrayList<Uri> fileUris = WeiboFileProvider.getImageUris(mCtx, filePaths.toArray(new String[0]));
        if (!fileUris.isEmpty()) {
            MultiImageObject multiImageObject = new MultiImageObject();
            multiImageObject.imageList = fileUris;
            weiboMultiMessage.multiImageObject = multiImageObject;

            // appendLinkInfo may add link data taken from info.link and info.extraJson. The share
            // continues only from its callback, using the message that callback passes back.
            WeiboHelper.appendLinkInfo(mCtx, weiboMultiMessage, info.link, info.extraJson, new WeiboHelper.OnAppendLinkInfo() {
                @Override
                public void onAppendLinkInfo(WeiboMultiMessage message) {
                    beginWeiboShare(message, info, listener);
                }
            });
            return;
        }

        IMLogger.e("image path is empty");
        if (listener != null) {
            listener.onResult(new USSDKResult(11, "image path is empty"));
        }
    }

    /**
     * 分享视频，这里需要判断videoPath是否为空，如果不为空，再判断有几个视频，只有1个时才能分享
     * 先下载视频，下载完成后创建VideoSourceObject并设置videoPath实现分享
     * @param info 好友分享数据类:{@link USSDKFriendReqInfo}
     * @param listener 接收回调结果的监听器:USSDKResultListener
     */
    private void shareVideo(final USSDKFriendReqInfo info, final USSDKResultListener listener) {
        IMLogger.d("share video with info: " + info.toString());
        if (T.ckIsEmpty(info.videoPath)) {
            IMLogger.e("video path is empty");
            if (listener != null) {
                listener.onResult(new USSDKResult(11, "video path is empty"));
            }
            return;
        }

        // Videos use the same comma splitting as images, but are bounded by the video count limits
        // in WeiboHelper.
        String[] videoPaths = info.videoPath.split(",");
        int validCount = videoPaths.length;
        if (validCount < WeiboHelper.MIN_VIDEO_COUNT || validCount > WeiboHelper.MAX_VIDEO_COUNT) {
            IMLogger.e("video count is wrong, count: " + validCount + "only support 1 videos");
            if (listener != null) {
                listener.onResult(new USSDKResult(11, "video count is wrong"));
            }
            return;
        }

        MediaDownloadTools.download(mCtx, videoPaths, new MediaDownloadTools.OnMediaDownloadListener() {
            @Override
            public void onAllMediaDownloaded(List<String> filePaths) {
                shareVideo(filePaths, info, listener);
            }

            @Override
            public void onMediaDownloadFailed(String message) {
                IMLogger.e("download video failed: " + message);
                if (listener != null) {
                    listener.onResult(new USSDKResult(21, "download video failed"));
                }
            }
        });
    }

    /**
     * 分享视频，走到这里说明视频文件已经下载完成
     */
    private void shareVideo(List<String> filePaths, USSDKFriendReqInfo info, USSDKResultListener listener) {
        IMLogger.d("share video with info: " + info.toString());
        if (filePaths == null || filePaths.isEmpty()) {
            IMLogger.e("video path is empty");
            if (listener != null) {
                listener.onResult(new USSDKResult(11, "video path is empty"));
            }
            return;
        }

        WeiboMultiMessage weiboMultiMessage = new WeiboMultiMessage();
        if (!T.ckIsEmpty(info.content)) {
            IMLogger.d("share video with content: " + info.content);
            TextObject textObject = new TextObject();
            textObject.text = info.content;
            weiboMultiMessage.textObject = textObject;
        }

        VideoSourceObject videoSourceObject = new VideoSourceObject();

        // Only the first downloaded file is shared; the count check in the other overload keeps
        // the list within the video limits.
        String videoPath = filePaths.get(0);
        // The video is passed as a file-provider URI built from the local path.
        videoSourceObject.videoPath = WeiboFileProvider.getFileUri(mCtx, videoPath);
        IMLogger.d("no thumb path, share with video");

        weiboMultiMessage.videoSourceObject = videoSourceObject;

        WeiboHelper.appendLinkInfo(mCtx, weiboMultiMessage, info.link, info.extraJson, new WeiboHelper.OnAppendLinkInfo() {
            @Override
            public void onAppendLinkInfo(WeiboMultiMessage message) {
                beginWeiboShare(message, info, listener);
            }
        });
    }

    /**
     * 开始分享
     * @param weiboMultiMessage 需要带入分享内容的消息
     * @param info 分享参数
     * @param listener 接收回调结果的监听器:USSDKResultListener
     */
    private void beginWeiboShare(final WeiboMultiMessage weiboMultiMessage, USSDKFriendReqInfo info, final USSDKResultListener listener) {
        IMLogger.d("beginWeiboShare called");

        // Validation runs before the proxy activity is registered, so an invalid super-group block
        // answers code 11 without opening any screen.
        if (!validateSuperGroupInfo(info.extraJson)) {
            if (listener != null) {
                listener.onResult(new USSDKResult(11, "super group info is invalid, super_group_name is empty"));
            }
            return;
        }
        // Group info from extraJson is merged into the message only after validation passes, so
        // every builder's message gets it on the same path.
        WeiboHelper.appendShareGroupInfo(weiboMultiMessage, info.extraJson);
        // shareMessage needs an Activity, so the share is launched from the proxy activity's
        // create callback, and the Weibo result returns through that same activity's
        // onActivityResult.
        USSDKProxyActivity.registerLifeCycle(mCtx, new USSDKProxyActivity.LifeCycleCallback() {
            @Override
            protected void onActivityCreate(Bundle savedInstanceState, Activity soleActivity) {
                IMLogger.d("begin share in USSDKProxyActivity");
                if (mWBAPI != null) {
                    mWBAPI.shareMessage(soleActivity, weiboMultiMessage, true);
                }
            }

            @Override
            protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                if (mWBAPI != null) {
                    // doResultIntent turns the returned intent into one of three callbacks:
                    // completion gives code 1, cancel gives code 2, and error gives code 9999
                    // together with Weibo's own error code and message.
                    mWBAPI.doResultIntent(data, new WbShareCallback() {
                        @Override
                        public void onComplete() {
                            if (listener != null) {
                                listener.onResult(new USSDKResult(1));
                            }
                        }

                        @Override
                        public void onError(UiError uiError) {
                            IMLogger.e("share error, code: " + uiError.errorCode + " message: " + uiError.errorMessage);
                            if (listener != null) {
                                listener.onResult(new USSDKResult(9999, uiError.errorCode, uiError.errorMessage));
                            }
                        }

                        @Override
                        public void onCancel() {
                            IMLogger.d("share cancel");
                            if (listener != null) {
                                listener.onResult(new USSDKResult(2));
                            }
                        }
                    });
                }
                return true;
            }
        });
    }

    /**
     * 验证分享到super group时的扩展信息是否合法
     * @param extraJson 扩展信息
     * @return 是否合法
     */
    private boolean validateSuperGroupInfo(String extraJson) {
        // 分享到super group时，super_group_name必须要有
        if (!T.ckIsEmpty(extraJson)) {
            // Rejects only one case: super_group_info present as a JSON object with an empty
            // super_group_name. For example {"super_group_info":{}} gives false because optString
            // returns "" for a missing key. {"super_group_info":"x"} gives true because
            // optJSONObject returns null for a non-object. Unparsable JSON is logged and also
            // gives true.
            try {
                JSONObject json = new JSONObject(extraJson);
                if (json.has("super_group_info")) {
                    JSONObject sgInfoJson = json.optJSONObject("super_group_info");
                    if (sgInfoJson != null) {
                        String sgName = sgInfoJson.optString("super_group_name");
                        if (T.ckIsEmpty(sgName)) {
                            IMLogger.e("sgName is empty, it's required when share to super group");
                            return false;
                        }
                    }
                }
            } catch (JSONException e) {
                IMLogger.e("parsing extrajson error" +  e.getMessage());
            }
        }
        return true;
    }
}

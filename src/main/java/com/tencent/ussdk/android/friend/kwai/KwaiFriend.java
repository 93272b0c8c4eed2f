/*
 * Connects USSDK friend requests to the Kwai open SDK. The constructor creates one IKwaiOpenAPI
 * for the whole process, once an app id is found in application metadata, and attaches a
 * KwaiApiEventHandler to receive responses. share sends picture and video requests through
 * MediaDownloadTools to get local paths, then picks an image or video share mode from the share
 * strategy that KwaiHelper reads from extraJson. sendMessage sends link requests through an
 * optional thumbnail download, then builds a ShareMessage or ShareMessageToBuddy request, chosen
 * by the same strategy. Both entry points answer code 17 until the static API object exists, and
 * most failures reach the listener as a USSDKResult with a numeric code.
 */
package com.tencent.ussdk.android.friend.kwai;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.kwai.opensdk.sdk.model.base.OpenSdkConfig;
import com.kwai.opensdk.sdk.model.socialshare.KwaiMediaMessage;
import com.kwai.opensdk.sdk.model.socialshare.KwaiWebpageObject;
import com.kwai.opensdk.sdk.model.socialshare.ShareMessage;
import com.kwai.opensdk.sdk.model.socialshare.ShareMessageToBuddy;
import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI;
import com.kwai.opensdk.sdk.openapi.KwaiOpenAPI;
import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.api.relation.USSDKFriendReqInfo;
import com.tencent.ussdk.android.base.relation.USSDKFriendBase;
import com.tencent.ussdk.android.friend.kwai.common.KwaiHelper;
import com.tencent.ussdk.android.friend.kwai.shareimage.KwaiShareImageFactory;
import com.tencent.ussdk.android.friend.kwai.shareimage.KwaiShareImageMode;
import com.tencent.ussdk.android.friend.kwai.sharevideo.KwaiShareVideoFactory;
import com.tencent.ussdk.android.friend.kwai.sharevideo.KwaiShareVideoMode;
import com.tencent.ussdk.android.tools.MediaDownloadTools;
import com.tencent.ussdk.android.tools.MetaDataUtils;
import com.tencent.ussdk.android.tools.log.IMLogger;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KwaiFriend extends USSDKFriendBase {
    /**
     * Context used for the metadata lookup, API creation, downloads and the share-mode factories;
     * it stays null when the constructor receives a null context.
     */
    private Context mCtx = null;
    /**
     * Static, so one API object and one event handler serve every KwaiFriend instance; share and
     * send check it for null before doing anything else.
     */
    private static IKwaiOpenAPI mKwaiOpenAPI = null;

    /**
     * Setup failures only log: with a null context or an empty app id, nothing is created here, so
     * unless an earlier instance built the API, later share and send calls answer code 17.
     */
    public KwaiFriend(Context context) {
        super(context);
        IMLogger.d("constructor called");

        if (context == null) {
            IMLogger.e("Global activity is null, please init first");

            return;
        }

        if (mCtx == null) {
            mCtx = context;

            // The key USSDK.KwaiAppId is read with an empty default, so a missing entry ends setup
            // just as an empty value does.
            String appId = MetaDataUtils.readFromApplication(mCtx, "USSDK.KwaiAppId", "");
            if (com.tencent.ussdk.android.tools.T.ckIsEmpty(appId)) {
                IMLogger.e("empty kwai app id");

                return;
            }

            // Only the first successful construction creates the API; later instances reuse the
            // static object and only log.
            if (null == mKwaiOpenAPI) {
                mKwaiOpenAPI = new KwaiOpenAPI(mCtx);
                // The config keeps the SDK from sending the user to an app market when Kwai is
                // missing or too old, launches with new-task and clear-task flags, and turns off
                // the SDK's own loading view.
                OpenSdkConfig openSdkConfig = new OpenSdkConfig.Builder()
                        .setGoToMargetAppNotInstall(false)
                        .setGoToMargetAppVersionNotSupport(false)
                        .setSetNewTaskFlag(true)
                        .setSetClearTaskFlag(true)
                        .setShowDefaultLoading(false).build();
                mKwaiOpenAPI.setOpenSdkConfig(openSdkConfig);
                // SDK responses arrive at this handler, which passes them to whatever listeners
                // sit in its static queue.
                mKwaiOpenAPI.addKwaiAPIEventListerer(new KwaiApiEventHandler());
            } else {
                IMLogger.e("kwai api already initialized");
            }
        }
    }

    @Override
    public void share(USSDKFriendReqInfo infos, USSDKResultListener listener, Object... obj) {
        IMLogger.d("Share request: " + infos.toString());
        // Unpacks the request into the public share overload; the extra varargs are not used.
        share(infos.type, infos.title, infos.content, infos.link, infos.thumbPath, infos.imagePath, infos.videoPath, infos.extraJson, listener);
    }

    @Override
    public void sendMessage(USSDKFriendReqInfo infos, USSDKResultListener listener, Object... obj) {
        IMLogger.d("Send message request: " + infos.toString());
        // The send overload takes no videoPath, since the send path handles only links.
        send(infos.type, infos.title, infos.content, infos.link, infos.thumbPath, infos.imagePath, infos.extraJson, listener);
    }

    @Override
    public void invite(USSDKFriendReqInfo infos, USSDKResultListener listener, Object... obj) {
        IMLogger.d("Invite request: " + infos.toString());
        // Invite is not implemented: when a listener is given it receives code 7, and otherwise
        // the call does nothing.
        if (listener != null) {
            listener.onResult(new USSDKResult(7, "邀请功能暂未实现"));
        }
    }

    @Override
    public String getSdkSceneId(String action, USSDKFriendReqInfo reqInfo) {
        if ("share".equals(action)) {
            if (reqInfo.type == USSDKFriendReqInfo.TYPE_SILENT_VIDEO || reqInfo.type == USSDKFriendReqInfo.TYPE_DIALOG_VIDEO) {
                // String.split drops trailing empty strings, so "a.mp4," gives 1 element and
                // counts as a single video.
                if (reqInfo.videoPath != null && reqInfo.videoPath.split(",").length > 1)
                    return "27";
                else
                    return "26";
            } else if (reqInfo.type == USSDKFriendReqInfo.TYPE_SILENT_PICTURE || reqInfo.type == USSDKFriendReqInfo.TYPE_DIALOG_PICTURE) {
                if (reqInfo.imagePath != null && reqInfo.imagePath.split(",").length > 1)
                    return "25";
                else
                    return "24";
            }
        } else if ("send".equals(action)) {
            if (reqInfo.type == USSDKFriendReqInfo.TYPE_SILENT_LINK || reqInfo.type == USSDKFriendReqInfo.TYPE_DIALOG_LINK) {
                try {
                    // optString returns "" when target_openid is missing, and that value decides
                    // between "22" and "23"; extraJson that is not valid JSON throws JSONException
                    // and falls back to "22".
                    if (com.tencent.ussdk.android.tools.T.ckIsEmpty(new JSONObject(reqInfo.extraJson).optString("target_openid"))) {
                        return "22";
                    } else {
                        return "23";
                    }
                } catch (JSONException e) {
                    return "22";
                }
            }
        }
        return "";
    }

    /**
     * Public share entry; without the static API it reports code 17 and returns before any path is
     * read.
     */
    public void share(final int type,
                      final String title,
                      final String content,
                      final String link,
                      final String thumbPath,
                      final String imagePath,
                      final String videoPath,
                      final String extraJson,
                      final USSDKResultListener listener) {

        // The send path checks the same precondition.
        if (null == mKwaiOpenAPI) {
            if (listener != null) {
                listener.onResult(new USSDKResult(17, "Kwai API not initialized"));
            }
            return;
        }

        handleMessage(type, title, content, link, thumbPath, imagePath, videoPath, extraJson, listener);
    }

    /**
     * Share-side dispatcher: only TYPE_DIALOG_PICTURE and TYPE_DIALOG_VIDEO are handled, and
     * silent types, links and every other type get code 7.
     */
    private void handleMessage(int type, String title, String content, String link, String thumbPath,
                               String imagePath, String videoPath, String extraJson, USSDKResultListener listener) {
        switch (type) {
            case USSDKFriendReqInfo.TYPE_DIALOG_PICTURE:
                handleImageShare(imagePath, title, extraJson, listener);
                break;
            case USSDKFriendReqInfo.TYPE_DIALOG_VIDEO:
                handleVideoShare(videoPath, title, content, extraJson, listener);
                break;
            default:
                if (listener != null) {
                    listener.onResult(new USSDKResult(7, "Not supported share type"));
                }
        }
    }

    /**
     * An empty imagePath gets code 11 before any download starts. Otherwise the listener is
     * answered from the download callbacks, not from this method: code 21 with the downloader's
     * message on failure, or the share mode's outcome once every file has arrived.
     */
    private void handleImageShare(String imagePath, String title, String extraJson, USSDKResultListener listener) {
        if (com.tencent.ussdk.android.tools.T.ckIsEmpty(imagePath)) {
            IMLogger.e("empty imagePath");

            if (listener != null) {
                listener.onResult(new USSDKResult(11, "empty imagePath"));
            }

            return;
        }

        // Example: "a.jpg,b.jpg" becomes two entries that are downloaded together, and
        // onAllMediaDownloaded gets their local paths.
        String[] paths = imagePath.split(",");
        MediaDownloadTools.download(mCtx, paths, new MediaDownloadTools.OnMediaDownloadListener() {
            @Override
            public void onAllMediaDownloaded(List<String> downloadedPathList) {
                IMLogger.d("All media files downloaded, start sharing images: " + downloadedPathList);
                // The downloaded list becomes the String array that the share mode expects; title,
                // extraJson and listener come from the enclosing call.
                shareImages(downloadedPathList.toArray(new String[0]), title, extraJson, listener);
            }

            @Override
            public void onMediaDownloadFailed(String errorInfo) {
                IMLogger.d("Media file download failed: " + errorInfo);

                if (listener != null) {
                    listener.onResult(new USSDKResult(21, errorInfo));
                }
            }
        });
    }

    /**
     * Same flow as the image path, except that shareVideo receives only the downloaded paths and
     * extraJson.
     */
    private void handleVideoShare(String videoPath, String title, String content, String extraJson, USSDKResultListener listener) {
        if (com.tencent.ussdk.android.tools.T.ckIsEmpty(videoPath)) {
            IMLogger.e("empty videoPath");

            if (listener != null) {
                listener.onResult(new USSDKResult(11, "empty videoPath"));
            }

            return;
        }

        String[] paths = videoPath.split(",");
        MediaDownloadTools.download(mCtx, paths, new MediaDownloadTools.OnMediaDownloadListener() {
            @Override
            public void onAllMediaDownloaded(List<String> downloadedPathList) {
                IMLogger.d("All media files downloaded, start sharing video: " + downloadedPathList);
                shareVideo(downloadedPathList.toArray(new String[0]), extraJson, listener);
            }

            @Override
            public void onMediaDownloadFailed(String errorInfo) {
                IMLogger.e("Media file download failed: " + errorInfo);

                if (listener != null) {
                    listener.onResult(new USSDKResult(21, errorInfo));
                }
            }
        });
    }

    /**
     * The factory turns the strategy read from extraJson into an image share mode; if it returns
     * null, the listener gets code 11 and nothing is sent. Otherwise the paths, title, extraJson
     * and listener are handed to the mode's sendRequest.
     */
    private void shareImages(String[] paths, String title, String extraJson, USSDKResultListener listener) {
        IMLogger.d("Sharing images: " + Arrays.asList(paths) + " Title: " + title);

        KwaiShareImageFactory factory = new KwaiShareImageFactory();
        KwaiShareImageMode mode = factory.getKwaiShareImageMode(mCtx, mKwaiOpenAPI, KwaiHelper.getShareStrategy(extraJson));
        if (null == mode) {
            IMLogger.e("share_strategy para error");

            if (listener != null) {
                listener.onResult(new USSDKResult(11, "share_strategy para error"));
            }
            return;
        }

        mode.sendRequest(paths, title, extraJson, listener);
    }

    /**
     * Video counterpart of shareImages: same strategy lookup and code 11 on a null mode, but
     * sendRequest takes no title.
     */
    private void shareVideo(String[] paths, String extraJson, USSDKResultListener listener) {
        IMLogger.d("share video: " + Arrays.asList(paths));

        KwaiShareVideoFactory factory = new KwaiShareVideoFactory();
        KwaiShareVideoMode mode = factory.getKwaiShareVideoMode(mCtx, mKwaiOpenAPI, KwaiHelper.getShareStrategy(extraJson));
        if (null == mode) {
            IMLogger.e("share_strategy para error");

            if (listener != null) {
                listener.onResult(new USSDKResult(11, "share_strategy para error"));
            }
            return;
        }
        mode.sendRequest(paths, extraJson, listener);
    }

    @Override
    public String getChannelId() {
        // Callers get null here, not an empty string.
        return null;
    }

    /**
     * Send entry for links; it logs every field, then needs the static API just as share does,
     * reporting code 17 when it is missing.
     */
    public void send(int type,
                     final String title,
                     final String content,
                     final String link,
                     final String thumbPath,
                     final String imagePath,
                     final String extraJson,
                     final USSDKResultListener listener) {
        IMLogger.d("Kwai send with type: " + type + " title: " + title + " content: " + content + " link: " + link + " thumbPath: " + thumbPath + " imagePath: " + imagePath + " extraJson: " + extraJson);

        if (null == mKwaiOpenAPI) {
            if (listener != null) {
                listener.onResult(new USSDKResult(17, "Kwai API not initialized"));
            }
            return;
        }

        handleMessage(type, title, content, link, thumbPath, imagePath, extraJson, listener);
    }

    /**
     * Send-side dispatcher: only TYPE_DIALOG_LINK is supported. With a thumbPath, the thumbnail is
     * downloaded first and its local path replaces thumbPath; with an empty one, the path goes
     * straight to strategy selection and the message is built without thumbnail bytes.
     */
    private void handleMessage(int type, final String title, final String content, final String link, final String thumbPath,
                               final String imagePath, final String extraJson, final USSDKResultListener listener) {
        switch (type) {
            case USSDKFriendReqInfo.TYPE_DIALOG_LINK:
                IMLogger.d("Send link to person or group: " + link + " title: " + title + " extraJson: " + extraJson);

                if (!com.tencent.ussdk.android.tools.T.ckIsEmpty(thumbPath)) {
                    MediaDownloadTools.download(mCtx, new String[]{thumbPath}, new MediaDownloadTools.OnMediaDownloadListener() {
                        @Override
                        public void onAllMediaDownloaded(List<String> downloadedPathList) {
                            IMLogger.d("All media downloaded, start share image with: " + downloadedPathList);

                            // Only one path was requested, so the first downloaded entry is the
                            // local thumbnail.
                            selectSendStrategy(link, title, downloadedPathList.get(0), extraJson, listener);
                        }

                        @Override
                        public void onMediaDownloadFailed(String errorInfo) {
                            IMLogger.d("Media download failed: " + errorInfo);

                            if (listener != null) {
                                listener.onResult(new USSDKResult(21, errorInfo));
                            }
                        }
                    });
                } else {
                    selectSendStrategy(link, title, thumbPath, extraJson, listener);
                }

                break;
            default:
                IMLogger.d("Unsupported message type: " + type);
                if (listener != null) {
                    listener.onResult(new USSDKResult(7, "Unsupported message type"));
                }
                break;
        }
    }

    /**
     * Builds a ShareMessage with no recipient: a webpage object carrying the link, the title, and
     * a description taken from extraJson by KwaiHelper, under the shared API's session id.
     */
    private void shareMessage(String link, String title, String thumbPath, String extraJson, final USSDKResultListener listener) {
        IMLogger.d("Send link to person or group: " + link + " title: " + title + " extraJson: " + extraJson);

        ShareMessage.Req request = new ShareMessage.Req();
        request.sessionId = mKwaiOpenAPI.getOpenAPISessionId();
        request.transaction = "sharemessage";
        request.setPlatformArray(KwaiHelper.KWAI_PLATFORM);
        request.message = new KwaiMediaMessage();
        request.message.mediaObject = new KwaiWebpageObject();
        ((KwaiWebpageObject) request.message.mediaObject).webpageUrl = link;
        request.message.title = title;
        request.message.description = KwaiHelper.getMessageDesciptionString(extraJson);
        // The thumbnail is optional: for a bad path or an image it cannot decode, decodeFile
        // returns null, compress then throws, and the catch logs it, so the request goes on
        // without thumbData. PNG is lossless, so the quality value of 100 has no effect.
        try {
            Bitmap image = BitmapFactory.decodeFile(thumbPath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, baos);
            request.message.thumbData = baos.toByteArray();
        } catch (Exception e) {
            IMLogger.d("set thumbData failed, decodeFile failed: " + e.getMessage());
        }

        // checkArgs is the SDK's own check of the request; if it fails, the listener gets code 11
        // and nothing is submitted.
        if (!request.checkArgs()) {
            IMLogger.d("kwai request invalid arguments");

            if (listener != null) {
                listener.onResult(new USSDKResult(11, "kwai request invalid arguments"));
            }
            return;
        }
        // The request and listener are handed to KwaiHelper.submitRequest together with the
        // current global activity reference.
        KwaiHelper.submitRequest(com.tencent.ussdk.android.tools.T.mGlobalActivityUpToDate, mKwaiOpenAPI, request, listener);
    }

    /**
     * Addressed version of shareMessage: KwaiHelper reads the source and target open ids from
     * extraJson, and the decoded bitmap is recycled once its PNG bytes are copied.
     */
    private void shareMessageToBuddy(String link, String title, String thumbPath, String extraJson, final USSDKResultListener listener) {
        IMLogger.d("Send link to person or group: " + link + " title: " + title + " extraJson: " + extraJson);

        ShareMessageToBuddy.Req request = new ShareMessageToBuddy.Req();
        request.openId = KwaiHelper.getSourceOpenID(extraJson);
        request.targetOpenId = KwaiHelper.getTargetOpneID(extraJson);
        request.sessionId = mKwaiOpenAPI.getOpenAPISessionId();
        request.transaction = "sharemessageToBuddy";
        request.setPlatformArray(KwaiHelper.KWAI_PLATFORM);
        request.message = new KwaiMediaMessage();
        request.message.mediaObject = new KwaiWebpageObject();
        ((KwaiWebpageObject) request.message.mediaObject).webpageUrl = link;
        request.message.title = title;
        request.message.description = KwaiHelper.getMessageDesciptionString(extraJson);
        Bitmap image = null;
        try {
            image = BitmapFactory.decodeFile(thumbPath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, baos);
            request.message.thumbData = baos.toByteArray();
        } catch (Exception e) {
            IMLogger.d("set thumbData failed, decodeFile failed: " + e.getMessage());
        } finally {
            if (null != image) {
                image.recycle();
            }
        }

        if (!request.checkArgs()) {
            IMLogger.d("kwai request invalid arguments");

            if (listener != null) {
                listener.onResult(new USSDKResult(11, "kwai request invalid arguments"));
            }
            return;
        }
        KwaiHelper.submitRequest(com.tencent.ussdk.android.tools.T.mGlobalActivityUpToDate, mKwaiOpenAPI, request, listener);
    }

    private void sendImage(String[] paths, USSDKResultListener listener) {
        IMLogger.e("Send image with paths: " + "Not Support");
    }

    /**
     * Picks the link request from the strategy in extraJson: "sharemessage" builds a ShareMessage,
     * "sharemessageToBuddy" builds a ShareMessageToBuddy, and any other value reports code 11 with
     * the strategy in the message.
     */
    private void selectSendStrategy(String link, String title, String thumbPath, String extraJson, final USSDKResultListener listener) {
        String shareStrategy = KwaiHelper.getShareStrategy(extraJson);
        if ("sharemessage".equals(shareStrategy)) {
            shareMessage(link, title, thumbPath, extraJson, listener);
        } else if (shareStrategy.equals("sharemessageToBuddy")) {
            shareMessageToBuddy(link, title, thumbPath, extraJson, listener);
        } else {
            IMLogger.e("Invalid share strategy: " + shareStrategy);

            if (listener != null) {
                listener.onResult(new USSDKResult(11, "Invalid share strategy: " + shareStrategy));
            }
        }
    }
}

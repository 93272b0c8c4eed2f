/*
 * Sends a Douyin message to contacts as a link, one or more pictures or a mini app, and answers
 * every other type as not supported. send first checks the API and the app, then registers two
 * handlers under DOUYIN_SEND_CALLBACK: one in DouYinEntryActivity's response registry and one in
 * StayInDouyinReceiver's. After that, handleMessage builds and issues a ShareToContact request.
 * Whenever the request ends before it reaches Douyin, removeHandlers drops both registrations and
 * the listener gets a code at once; otherwise the result arrives later through whichever handler
 * fires. Picture paths are first fetched to local files by MediaDownloadTools, so that branch
 * completes asynchronously.
 */
package com.tencent.ussdk.android.friend.douyin;

import android.content.Context;
import android.content.Intent;

import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.MicroAppObject;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.ShareToContact;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.bytedance.sdk.open.douyin.model.ContactHtmlObject;
import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.api.relation.USSDKFriendReqInfo;
import com.tencent.ussdk.android.friend.douyin.common.DouyinFileProvider;
import com.tencent.ussdk.android.friend.douyin.common.DouyinObjectHelper;
import com.tencent.ussdk.android.tools.MediaDownloadTools;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DouyinSend {
    private Context mCtx;
    /**
     * This is supplied by the caller and may be null. send checks it before anything else, so the
     * private helpers use it without checking.
     */
    private DouYinOpenApi mDouyinApi;

    public DouyinSend(Context ctx, DouYinOpenApi douyinApi) {
        mDouyinApi = douyinApi;
        mCtx = ctx;
    }

    /**
     * Results reach the caller only through the listener, which may be null. Codes 17 and 15 are
     * returned before any handler is registered, so those failures leave no state behind in either
     * registry.
     */
    public void send(int type, String title, String content, String link, String thumbPath, String imagePath, String extraJson, final USSDKResultListener listener) {

        IMLogger.d("Douyin send with type: " + type + " title: " + title
                + " content: " + content + " link: " + link + " thumbPath: " + thumbPath
                + " imagePath: " + imagePath + " extraJson: " + extraJson);

        if (mDouyinApi == null) {
            if (listener != null) {
                listener.onResult(
                        new USSDKResult(17, "douyin api not initialize")
                );
            }
            return;
        }

        if (!mDouyinApi.isAppInstalled()) {
            IMLogger.e("Douyin app is not installed");
            if (listener != null) {
                listener.onResult(
                        new USSDKResult(15, "Douyin app is not installed")
                );
            }
            return;
        }

        // Registered before the request goes out so that the reply, which arrives through a new
        // DouYinEntryActivity, finds it. The put replaces any handler still pending from an
        // earlier send.
        DouYinEntryActivity.mDouyinMessagesQueue.put(DouYinEntryActivity.DOUYIN_SEND_CALLBACK, new IApiEventHandler() {
            @Override
            public void onReq(BaseReq baseReq) {
                // A request or an unreadable intent only unregisters this handler; the listener is
                // not called on these paths.
                DouYinEntryActivity.mDouyinMessagesQueue.delete(DouYinEntryActivity.DOUYIN_SEND_CALLBACK);
            }

            @Override
            public void onResp(BaseResp baseResp) {
                handleResponse(baseResp, listener);
            }

            @Override
            public void onErrorIntent(Intent intent) {
                DouYinEntryActivity.mDouyinMessagesQueue.delete(DouYinEntryActivity.DOUYIN_SEND_CALLBACK);
            }
        });

        // A second route for the outcome, under the same key. Its handler removes itself and then
        // passes the error code and message to the listener unchanged.
        StayInDouyinReceiver.mDouyinReceiverMessagesQueue.put(DouYinEntryActivity.DOUYIN_SEND_CALLBACK,
                new IStayInDouyinHandler() {
                    @Override
                    public void onReceiverResult(int errorCode, String errorMsg) {
                        IMLogger.d("onReceiverResult: " + errorCode + " " + errorMsg);
                        StayInDouyinReceiver.mDouyinReceiverMessagesQueue.delete(DouYinEntryActivity.DOUYIN_SEND_CALLBACK);
                        if (listener != null) {
                            listener.onResult(new USSDKResult(errorCode, errorMsg));
                        }
                    }
                }
        );

        handleMessage(type, title, content, link, thumbPath, imagePath, extraJson, listener);
    }

    private void handleMessage(int type, String title, String content, String link, String thumbPath, String imagePath, String extraJson, final USSDKResultListener listener) {
        switch (type) {
            case USSDKFriendReqInfo.TYPE_DIALOG_LINK:
                sendLink(link, title, extraJson, listener);
                break;
            case USSDKFriendReqInfo.TYPE_DIALOG_PICTURE:
                // imagePath is a comma-separated list: "a.png,b.png" gives two entries. A null or
                // empty imagePath reports code 11.
                if (T.ckIsEmpty(imagePath)) {
                    sendImage(new String[0], listener);
                    break;
                }
                String[] imagePaths = imagePath.split(",");
                // The callback, not this method, then calls sendImage with the downloaded paths or
                // reports code 21 after removing both handlers.
                MediaDownloadTools.download(mCtx, imagePaths, new MediaDownloadTools.OnMediaDownloadListener() {
                    @Override
                    public void onAllMediaDownloaded(List<String> localPaths) {
                        IMLogger.d("all media downloaded, start share image with: " + localPaths);
                        // toArray with an empty array sizes the result to the list, so two
                        // downloaded files give a two-element array.
                        sendImage(localPaths.toArray(new String[]{}), listener);
                    }

                    @Override
                    public void onMediaDownloadFailed(String errorMsg) {
                        IMLogger.d("media download failed, callback error " + errorMsg);
                        removeHandlers();
                        if (listener != null) {
                            listener.onResult(new USSDKResult(21, errorMsg));
                        }
                    }
                });
                break;
            case USSDKFriendReqInfo.TYPE_DIALOG_MINIAPP:
                sendMiniApp(title, extraJson, listener);
                break;
            default:
                // No request is sent for types not listed above, so the handlers registered in
                // send are dropped before code 7 is reported.
                removeHandlers();
                if (listener != null) {
                    listener.onResult(new USSDKResult(7, "not support"));
                }
        }
    }

    /** A send answered at once leaves neither of its handlers behind. */
    private static void removeHandlers() {
        // Both deletions use the key that send registered with. For the SparseArray, deleting a
        // key that is absent does nothing.
        DouYinEntryActivity.mDouyinMessagesQueue.delete(DouYinEntryActivity.DOUYIN_SEND_CALLBACK);
        StayInDouyinReceiver.mDouyinReceiverMessagesQueue.delete(DouYinEntryActivity.DOUYIN_SEND_CALLBACK);
    }

    /**
     * Removes only the entry-registry handler. Success maps to listener code 1, cancel to 2, and
     * anything else to 9999 with Douyin's own error code and message. One raw error code is also
     * treated as success and another as cancel, alongside isSuccess and isCancel. A response that
     * is not a ShareToContact.Response produces no callback at all.
     */
    private void handleResponse(BaseResp resp, final USSDKResultListener listener) {
        DouYinEntryActivity.mDouyinMessagesQueue.delete(DouYinEntryActivity.DOUYIN_SEND_CALLBACK);
        if (resp instanceof ShareToContact.Response) {
            ShareToContact.Response response = (ShareToContact.Response) resp;
            if (response.isSuccess() || response.errorCode == 20000) {
                //发送成功
                if (listener != null) {
                    listener.onResult(new USSDKResult(1, "send success"));
                }
            } else if (response.isCancel() || response.errorCode == 20013) {
                //取消发送
                if (listener != null) {
                    listener.onResult(new USSDKResult(2, "send cancel"));
                }
            } else {
                if (listener != null) {
                    //发送失败
                    listener.onResult(new USSDKResult(9999, response.errorCode, response.errorMsg));
                }
            }
        }
    }

    private void sendLink(String link, String title, String extraJson, final USSDKResultListener listener) {
        IMLogger.d("send link with link: " + link + " title: " + title + " extraJson: " + extraJson);

        ContactHtmlObject linkObject = DouyinObjectHelper.createContactHtmlObject(link, title, extraJson);

        ShareToContact.Request request = new ShareToContact.Request();
        request.htmlObject = linkObject;
        // Only a failed capability check unregisters the handlers here; when the request goes out
        // they stay in place to await the reply.
        if (mDouyinApi.isAppSupportShareToContacts()) {
            mDouyinApi.shareToContacts(request);
        } else {
            removeHandlers();
            if (listener != null) {
                listener.onResult(new USSDKResult(7, "not support"));
            }
        }
    }

    private void sendImage(String[] imagePaths, final USSDKResultListener listener) {
        IMLogger.d("send image with imagePaths: " + Arrays.asList(imagePaths).toString());
        // Also catches a null or empty imagePath, which handleMessage passes on as no entries.
        if (imagePaths.length == 0 || (imagePaths.length == 1 && imagePaths[0].isEmpty())) {
            IMLogger.d("missing required parameters");
            removeHandlers();
            if (listener != null) {
                listener.onResult(new USSDKResult(11, "missing required parameters"));
            }
            return;
        }

        // Each local path goes through DouyinFileProvider.getContentUris along with the API, and
        // the returned list, not the raw paths, is what the ImageObject carries.
        ArrayList<String> imageList = DouyinFileProvider.getContentUris(mDouyinApi, imagePaths);

        ImageObject imageObject = new ImageObject();
        imageObject.mImagePaths = imageList;

        MediaContent mediaContent = new MediaContent();
        mediaContent.mMediaObject = imageObject;

        ShareToContact.Request request = new ShareToContact.Request();
        request.mMediaContent = mediaContent;

        if (mDouyinApi.isAppSupportShareToContacts()) {
            mDouyinApi.shareToContacts(request);
        } else {
            removeHandlers();
            if (listener != null) {
                listener.onResult(new USSDKResult(7, "not support"));
            }
        }
    }

    private void sendMiniApp(String title, String extraJson, final USSDKResultListener listener){
        IMLogger.d("send mini app with title: " + title + " extraJson: " + extraJson);
        
        // Each value is read from extraJson by key. Only appId, title and imageID are required
        // below; path and query may be empty and are passed through as read.
        String appId = T.getJsonString(extraJson, "appId");
        String path = T.getJsonString(extraJson, "path");
        String query = T.getJsonString(extraJson, "query");
        String imageId = T.getJsonString(extraJson, "imageID");
        
        // 检查必要参数
        if (T.ckIsEmpty(appId) || T.ckIsEmpty(title) || T.ckIsEmpty(imageId)) {
            IMLogger.d("missing required parameters for mini app sharing");
            removeHandlers();
            if (listener != null) {
                listener.onResult(new USSDKResult(11, "missing required parameters: appId, title, imageID"));
            }
            return;
        }
        
        MicroAppObject miniAppObj = new MicroAppObject();
        miniAppObj.appId = appId;
        miniAppObj.title = title;
        miniAppObj.path = path;
        miniAppObj.query = query;
        miniAppObj.imageId = imageId;
        
        MediaContent mediaContent = new MediaContent();
        mediaContent.mMediaObject = miniAppObj;
        
        ShareToContact.Request request = new ShareToContact.Request();
        request.mMediaContent = mediaContent;
        request.mState = "ww";
        
        //判断抖音OpenApi是否支持小程序分享
        if (mDouyinApi.isSupportApi(3, 5)) {
            mDouyinApi.shareToContacts(request);
        } else {
            IMLogger.d("douyin api does not support micro app sharing");
            removeHandlers();
            if (listener != null) {
                listener.onResult(new USSDKResult(7, "douyin api does not support micro app sharing"));
            }
        }
    }
    
}

/*
 * Sends image or video shares to the Douyin app through the open API and reports each outcome to a
 * USSDKResultListener. share checks the API handle and whether the app is installed, registers
 * one-shot result handlers in the static SparseArrays of DouYinEntryActivity and
 * StayInDouyinReceiver, and then passes control to handleMessage. handleMessage downloads the
 * comma-separated media list and hands the local files to shareVideo or shareImages. Those build a
 * Share.Request from the files plus the options that DouyinObjectHelper reads out of extraJson.
 * The result comes back later, either as a response handled by handleResponse or as a stay-in
 * broadcast.
 */
package com.tencent.ussdk.android.friend.douyin;

import android.content.Context;
import android.content.Intent;

import com.bytedance.sdk.open.aweme.base.ImageObject;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.ShareParam;
import com.bytedance.sdk.open.aweme.base.StickersObject;
import com.bytedance.sdk.open.aweme.base.VideoObject;
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.api.relation.USSDKFriendReqInfo;
import com.tencent.ussdk.android.friend.douyin.common.DouyinConst;
import com.tencent.ussdk.android.friend.douyin.common.DouyinFileProvider;
import com.tencent.ussdk.android.friend.douyin.common.DouyinObjectHelper;
import com.tencent.ussdk.android.tools.MediaDownloadTools;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps no per-share state apart from the constructor arguments; pending result handlers live in
 * static queues keyed by constants, so all instances share at most one pending handler per key.
 */
public class DouyinShare {
    /**
     * Context given to MediaDownloadTools when fetching the media to share.
     */
    private Context mCtx;
    /**
     * Open-API handle used for the install check, the FileProvider and publish-page support
     * checks, and sending the request; when it is null, share reports code 17.
     */
    private DouYinOpenApi mDouyinApi;


    public DouyinShare(Context ctx, DouYinOpenApi douyinapi) {
        mDouyinApi = douyinapi;
        mCtx = ctx;
    }

    /**
     * shareType picks the media kind, and localImageUrls and localVideoUrls are comma-separated
     * lists; targetUrl, content and localThumbPath are logged but never reach the request.
     * callbacker receives 17 (no API), 15 (app not installed), 21 (download failed), 11 (bad
     * media) or 7 (unsupported type), or later 1, 2 or 9999 from Douyin.
     */
    public void share(final int shareType, final String title, final String content, final String targetUrl, final String localThumbPath, final String localImageUrls, final String localVideoUrls, String extraJson, final USSDKResultListener callbacker) {
        IMLogger.d("Douyin share with type: " + shareType + " title: " + title + " content: " + content + " link: " + targetUrl + " thumbPath: " + localThumbPath + " imagePath: " + localImageUrls + " videoPath: " + localVideoUrls + " extraJson: " + extraJson);
        if (mDouyinApi == null) {
            if (callbacker != null) {
                callbacker.onResult(new USSDKResult(17, "douyin api not initialize"));
            }
        } else if (mDouyinApi.isAppInstalled()) {
            // Registered before the request is sent so that the entry activity finds it when
            // Douyin returns; put replaces any handler still left under the same key from an
            // earlier share.
            DouYinEntryActivity.mDouyinMessagesQueue.put(DouYinEntryActivity.DOUYIN_SHARE_CALLBACK, new IApiEventHandler() {
                // A request or an error intent only removes the handler and does not notify
                // callbacker; onResp is the only path here that reports.
                public void onReq(BaseReq baseReq) {
                    DouYinEntryActivity.mDouyinMessagesQueue.delete(DouYinEntryActivity.DOUYIN_SHARE_CALLBACK);
                }

                public void onResp(BaseResp baseResp) {
                    DouyinShare.this.handleResponse(baseResp, callbacker);
                }

                public void onErrorIntent(Intent intent) {
                    DouYinEntryActivity.mDouyinMessagesQueue.delete(DouYinEntryActivity.DOUYIN_SHARE_CALLBACK);
                }
            });
            // Second result path: if the user stays in Douyin after sharing, the receiver calls
            // this handler with code 1, and the handler removes itself before calling back.
            StayInDouyinReceiver.mDouyinReceiverMessagesQueue.put(StayInDouyinReceiver.DOUYIN_RECEIVER_SHARE_CALLBACK, new IStayInDouyinHandler() {
                public void onReceiverResult(int code, String message) {
                    IMLogger.d("onReceiverResult: " + code + " " + message);
                    StayInDouyinReceiver.mDouyinReceiverMessagesQueue.delete(StayInDouyinReceiver.DOUYIN_RECEIVER_SHARE_CALLBACK);
                    if (callbacker != null) {
                        callbacker.onResult(new USSDKResult(code, message));
                    }
                }
            });
            // Runs only after both handlers are in place, so a result cannot arrive before there
            // is something to receive it.
            handleMessage(shareType, title, content, targetUrl, localThumbPath, localImageUrls, localVideoUrls, extraJson, callbacker);
        } else {
            IMLogger.e("Douyin app is not installed");
            if (callbacker != null) {
                callbacker.onResult(new USSDKResult(15, "Douyin app is not installed"));
            }
        }
    }

    /**
     * Removes the share handler first so that each response is handled only once. A response that
     * is not a Share.Response is dropped without a callback; success maps to 1, cancel to 2, and
     * any other outcome to 9999 with Douyin's errorCode and errorMsg.
     */
    private void handleResponse(BaseResp baseResp, USSDKResultListener callbacker) {
        DouYinEntryActivity.mDouyinMessagesQueue.delete(DouYinEntryActivity.DOUYIN_SHARE_CALLBACK);
        if (!(baseResp instanceof Share.Response)) {
            return;
        }
        if (baseResp.isSuccess()) {
            if (callbacker != null) {
                callbacker.onResult(new USSDKResult(1, "share success"));
            }
        } else if (baseResp.isCancel()) {
            if (callbacker != null) {
                callbacker.onResult(new USSDKResult(2, "share cancel"));
            }
        } else if (callbacker != null) {
            callbacker.onResult(new USSDKResult(9999, baseResp.errorCode, baseResp.errorMsg));
        }
    }

    /**
     * Handles only the picture and video dialog types. Each one splits its list on commas (for
     * example "a.jpg,b.jpg" gives two entries), downloads the entries through MediaDownloadTools,
     * and starts the share from the download callback only after every file has arrived.
     */
    private void handleMessage(int shareType, final String title, final String content, final String targetUrl, final String localThumbPath, final String localImageUrls, final String localVideoUrls, final String extraJson, final USSDKResultListener callbacker) {
        switch (shareType) {
            case USSDKFriendReqInfo.TYPE_DIALOG_PICTURE:
                MediaDownloadTools.download(mCtx, localImageUrls.split(","), new MediaDownloadTools.OnMediaDownloadListener() {
                    public void onAllMediaDownloaded(List<String> files) {
                        IMLogger.d("all media downloaded, start share image with: " + files);
                        // The downloaded file list, not the caller's original strings, is what
                        // gets converted and shared.
                        DouyinShare.this.shareImages(files.toArray(new String[files.size()]), title, extraJson, callbacker);
                    }

                    // A failed download stops the share and reports code 21 with the downloader's
                    // error text.
                    public void onMediaDownloadFailed(String error) {
                        IMLogger.d("media download failed, callback error " + error);
                        if (callbacker != null) {
                            callbacker.onResult(new USSDKResult(21, error));
                        }
                    }
                });
                return;
            case USSDKFriendReqInfo.TYPE_DIALOG_VIDEO:
                MediaDownloadTools.download(mCtx, localVideoUrls.split(","), new MediaDownloadTools.OnMediaDownloadListener() {
                    public void onAllMediaDownloaded(List<String> files) {
                        IMLogger.d("all media downloaded, start share video with: " + files);
                        DouyinShare.this.shareVideo(files.toArray(new String[files.size()]), title, extraJson, callbacker);
                    }

                    public void onMediaDownloadFailed(String error) {
                        IMLogger.d("media download failed, callback error " + error);
                        if (callbacker != null) {
                            callbacker.onResult(new USSDKResult(21, error));
                        }
                    }
                });
                return;
            // Any other shareType reports 7 and downloads nothing.
            default:
                if (callbacker != null) {
                    callbacker.onResult(new USSDKResult(7, "not support"));
                    return;
                }
                return;
        }
    }

    /**
     * Returns null for an empty array or a single empty entry, and otherwise wraps the converted
     * paths in an ImageObject. Paths of missing files come back from DouyinFileProvider as empty
     * strings and stay in the list.
     */
    ImageObject createImageObject(String[] localImageUrls) {
        ImageObject imageObject;
        if (localImageUrls.length == 0 || (localImageUrls.length == 1 && localImageUrls[0].isEmpty())) {
            IMLogger.d("missing required parameters");
            imageObject = null;
        } else {
            ArrayList<String> imagePaths = DouyinFileProvider.getContentUris(mDouyinApi, localImageUrls);
            if (imagePaths.isEmpty()) {
                IMLogger.d("missing required parameters");
                imageObject = null;
            } else {
                imageObject = new ImageObject(imagePaths);
            }
        }
        return imageObject;
    }

    /**
     * Sends a video share built from the downloaded files. Invalid input reports code 11 and sends
     * nothing; on valid input the request goes to Douyin and the result arrives through the queued
     * handlers.
     */
    private void shareVideo(String[] localVideoPaths, String title, String extraJson, USSDKResultListener callbacker) {
        IMLogger.d("share video with videoPaths: " + Arrays.asList(localVideoPaths).toString() + " title: " + title + " extraJson " + extraJson);
        Share.Request request = new Share.Request();
        // The request is always marked as a new share.
        request.newShare = true;
        // A non-empty shareId from extraJson is set as the request's mState; when it is absent,
        // mState is left untouched.
        String id = T.getJsonString(extraJson, "shareId");
        if (!T.ckIsEmpty(id)) {
            request.mState = id;
        }
        // Rejects an empty array or a single empty entry before any URI conversion.
        if (localVideoPaths.length == 0 || (localVideoPaths.length == 1 && localVideoPaths[0].isEmpty())) {
            IMLogger.d("missing required parameters");
            if (callbacker != null) {
                callbacker.onResult(new USSDKResult(11, "missing required parameters"));
                return;
            }
            return;
        }
        // Produces one string per input path: a content URI, the raw path, or an empty string for
        // a missing file.
        ArrayList<String> videoPaths = DouyinFileProvider.getContentUris(mDouyinApi, localVideoPaths);
        if (videoPaths.isEmpty()) {
            IMLogger.d("missing required parameters");
            if (callbacker != null) {
                callbacker.onResult(new USSDKResult(11, "missing required parameters"));
                return;
            }
            return;
        }
        VideoObject videoObject = new VideoObject();
        videoObject.mVideoPaths = videoPaths;
        MediaContent mediaContent = new MediaContent();
        mediaContent.mMediaObject = videoObject;
        request.mMediaContent = mediaContent;
        // The microAppInfo object is always set, even when extraJson has no microAppInfo entry.
        request.mMicroAppInfo = DouyinObjectHelper.createMicroAppInfo(extraJson);
        ShareParam shareParam = new ShareParam();
        StickersObject stickersObject = new StickersObject();
        request.mHashTagList = DouyinObjectHelper.createHashtags(extraJson);
        shareParam.titleObject = DouyinObjectHelper.createTitleObject(title, extraJson);
        // Hashtag stickers are added before the image stickers, so their order inside
        // stickersObject follows that sequence.
        DouyinObjectHelper.addHashtagStickers(stickersObject, extraJson);
        // Blocks until every image sticker download has reported, so shareVideo does not reach the
        // send step until then.
        DouyinObjectHelper.addImageStickers(mDouyinApi, stickersObject, extraJson);
        shareParam.stickersObject = stickersObject;
        request.shareParam = shareParam;
        // Adds the micro app product extras to request.extras only when both required values are
        // present.
        DouyinObjectHelper.addMicroAppExtraInfo(request, extraJson);
        // Asks for the publish page only when landedPageType equals LANDED_PAGE_PUBLISH (2) and
        // the installed app supports it; otherwise the flag keeps its default.
        if (T.getJsonInt(extraJson, DouyinConst.DOUYIN_EXTRA_KEY_LANDED_PAGE_TYPE) == DouyinConst.LANDED_PAGE_PUBLISH && mDouyinApi.isAppSupportShareToPublish()) {
            request.shareToPublish = true;
        }
        mDouyinApi.share(request);
    }

    /**
     * Builds the same request as shareVideo, except that the media is an ImageObject from
     * createImageObject and a rejected file list reports code 11 with "invalid parameters".
     */
    private void shareImages(String[] localImageUrls, String title, String extraJson, USSDKResultListener callbacker) {
        IMLogger.d("share image with imagePaths: " + Arrays.asList(localImageUrls) + " title: " + title + " extraJson: " + extraJson);
        Share.Request request = new Share.Request();
        request.newShare = true;
        String id = T.getJsonString(extraJson, "shareId");
        if (!T.ckIsEmpty(id)) {
            request.mState = id;
        }
        // A null result covers both an empty input and an empty converted list.
        ImageObject imageObject = createImageObject(localImageUrls);
        if (imageObject == null) {
            IMLogger.d("invalid parameters");
            if (callbacker != null) {
                callbacker.onResult(new USSDKResult(11, "invalid parameters"));
                return;
            }
            return;
        }
        MediaContent mediaContent = new MediaContent();
        mediaContent.mMediaObject = imageObject;
        request.mMediaContent = mediaContent;
        request.mMicroAppInfo = DouyinObjectHelper.createMicroAppInfo(extraJson);
        ShareParam shareParam = new ShareParam();
        StickersObject stickersObject = new StickersObject();
        request.mHashTagList = DouyinObjectHelper.createHashtags(extraJson);
        shareParam.titleObject = DouyinObjectHelper.createTitleObject(title, extraJson);
        DouyinObjectHelper.addHashtagStickers(stickersObject, extraJson);
        DouyinObjectHelper.addImageStickers(mDouyinApi, stickersObject, extraJson);
        shareParam.stickersObject = stickersObject;
        request.shareParam = shareParam;
        DouyinObjectHelper.addMicroAppExtraInfo(request, extraJson);
        if (T.getJsonInt(extraJson, DouyinConst.DOUYIN_EXTRA_KEY_LANDED_PAGE_TYPE) == DouyinConst.LANDED_PAGE_PUBLISH && mDouyinApi.isAppSupportShareToPublish()) {
            request.shareToPublish = true;
        }
        mDouyinApi.share(request);
    }
}

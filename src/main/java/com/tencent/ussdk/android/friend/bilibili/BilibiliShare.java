/*
 * Turns a video share request into an opened submission link. share accepts only dialog-video
 * requests, and shareVideos checks the openid and the comma-separated video paths before asking
 * BilibiliSubmissionManager for a link. That callback runs off the main thread. On success the
 * link is parsed into a VIEW intent and started on the UI thread of the activity held in
 * T.mGlobalActivityUpToDate. Each path reports to the listener, when one is given, with 1 on start
 * or with an error code from validation, the server call or the launch.
 */
package com.tencent.ussdk.android.friend.bilibili;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.api.relation.USSDKFriendReqInfo;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;

public class BilibiliShare {

    public void share(USSDKFriendReqInfo info, final USSDKResultListener listener){
        // Only TYPE_DIALOG_VIDEO is handled; every other type, TYPE_SILENT_VIDEO included, is
        // answered with code 7.
        if(info.type== USSDKFriendReqInfo.TYPE_DIALOG_VIDEO){//分享视频
            String openid = info.user;//openid
            String videos = info.videoPath;//视频列表
            String title = info.title;
            String cover = info.thumbPath;
            String extra = info.extraJson;    //ANDROID 的 extraJson 里会带上这两个接口需要的信息{"biz_code""type_id""topic_id""delivery_mode"}
            shareVideos(openid, videos, title, cover, extra, listener);
        } else {
            IMLogger.d("Not Support share type: " + info.type);
            if (listener != null)
                listener.onResult(new USSDKResult(7));
        }
    }

    private void shareVideos(String openid, String videos, String title, String cover, String extra, final USSDKResultListener listener){
        // Validation failures return code 11, with a message naming the field, before any network
        // work starts.
        if (T.ckIsEmpty(openid)) {
            IMLogger.e("invalid argument openid empty");
            if (listener != null) {
                listener.onResult(new USSDKResult(11,"openid is empty"));
            }
            return;
        }
        //分享视频
        if(T.ckIsEmpty(videos)){
            IMLogger.e("invalid argument videoPath empty");
            if (listener != null) {
                listener.onResult(new USSDKResult(11,"videoPath is empty"));
            }
            return;
        }
        // split drops trailing empty strings, so a value made only of commas, such as ",,", gives
        // a zero-length array and is rejected here.
        String[] paths = videos.split(",");
        if(paths.length == 0){
            IMLogger.e("invalid argument videoPath empty");
            if (listener != null) {
                listener.onResult(new USSDKResult(11,"videoPath is empty"));
            }
            return;
        }

        // The raw videos string is passed on, not paths, and the manager splits it again; an inner
        // gap such as "a,,b" therefore still sends an empty entry.
        BilibiliSubmissionManager.getInstance().requestSubmissionLink(openid, videos, title, cover, extra, new BilibiliSubmissionManager.SubmissionCallback() {
            @Override
            public void onSuccess(String submissionLink) {
                IMLogger.d("Submission link obtained successfully: " + submissionLink);
                if (T.ckIsEmpty(submissionLink)) {
                    IMLogger.e("submissionLink is empty");
                    if (listener != null) {
                        listener.onResult(new USSDKResult(5,"submission link is empty"));
                    }
                    return;
                }

                Uri uri = Uri.parse(submissionLink);

                if (uri == null || T.ckIsEmpty(uri.toString())) {
                    IMLogger.e("submissionLink is invalid: " + submissionLink);
                    if (listener != null) {
                        listener.onResult(new USSDKResult(5,"submission link is invalid"));
                    }
                    return;
                }

                // A null or finishing activity cannot host startActivity, so the share ends with
                // code 3 instead.
                final Activity activity = getCurrentActivity();
                if (activity == null || activity.isFinishing()) {
                    IMLogger.e("current activity is invalid when opening submission link");
                    if (listener != null) {
                        listener.onResult(new USSDKResult(3,"current activity is invalid"));
                    }
                    return;
                }

                final Intent intent = new Intent("android.intent.action.VIEW", uri);
                // startActivity is posted to the activity's UI thread. Code 1 reports only that
                // the intent was started, not that anything was submitted.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            activity.startActivity(intent);
                            if (listener != null) {
                                listener.onResult(new USSDKResult(1));
                            }
                        } catch (android.content.ActivityNotFoundException e) {
                            IMLogger.e("Failed to open submission link: " + e.getMessage());
                            if (listener != null) {
                                listener.onResult(new USSDKResult(3,"no activity found to handle submission link"));
                            }
                        } catch (Exception e) {
                            IMLogger.e("Open submission link failed: " + e.getMessage());
                            if (listener != null) {
                                listener.onResult(new USSDKResult(3,e.getMessage()));
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(int code, String message) {
                IMLogger.e("Failed to get submission link: code=" + code + ", message=" + message);
                if (listener != null) {
                    listener.onResult(new USSDKResult(code, message));
                }
            }

            @Override
            public void onFailure(String error) {
                IMLogger.e("Request failed: " + error);
                if (listener != null) {
                    listener.onResult(new USSDKResult(4,error));
                }
            }
        });
    }

    private android.app.Activity getCurrentActivity() {
        // Returns whatever T.mGlobalActivityUpToDate holds at call time, read from the worker
        // thread; null is caught by the check in onSuccess.
        if (T.mGlobalActivityUpToDate != null) {
            return T.mGlobalActivityUpToDate;
        }
        return null;
    }
}

// Stand-in for the Weibo SDK: makes the API that starts the Weibo app (for a result) with an Intent that carries the
// post, and reads the app's answer from the returned Intent.
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;

import java.util.ArrayList;

public class WBAPIFactory {
    public static final String WEIBO_PACKAGE = "com.sina.weibo";
    public static final String ACTION_SHARE = "com.sina.weibo.sdk.action.SHARE";
    public static final int REQUEST_CODE_SHARE = 10001;
    /** Answer codes in the returned Intent's "wb_err_code": 0 done, 1 cancelled, anything else an error. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;

    public static IWBAPI createWBAPI(Context context) {
        return new WBAPI(context.getApplicationContext());
    }

    static class WBAPI implements IWBAPI {
        private final Context mContext;
        private boolean mLog;
        private AuthInfo mAuthInfo;

        WBAPI(Context context) {
            mContext = context;
        }

        @Override
        public void setLoggerEnable(boolean enable) {
            mLog = enable;
        }

        @Override
        public void registerApp(Context context, AuthInfo authInfo, SdkListener listener) {
            if (authInfo == null || TextUtils.isEmpty(authInfo.appKey) || !TextUtils.isDigitsOnly(authInfo.appKey)) {
                listener.onInitFailure(new IllegalArgumentException("unusable Weibo app key"));
                return;
            }
            mAuthInfo = authInfo;
            listener.onInitSuccess();
        }

        @Override
        public boolean isWBAppInstalled() {
            try {
                mContext.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly) {
            Intent intent = new Intent(ACTION_SHARE).setPackage(WEIBO_PACKAGE)
                    .putExtra("wb_client_only", clientOnly)
                    .putExtra("wb_caller_package", activity.getPackageName());
            if (mAuthInfo != null) {
                intent.putExtra("wb_app_key", mAuthInfo.appKey)
                        .putExtra("wb_redirect_url", mAuthInfo.redirectUrl)
                        .putExtra("wb_scope", mAuthInfo.scope);
            }
            ArrayList<Uri> uris = new ArrayList<>();
            if (message.textObject != null) {
                intent.putExtra("wb_text", message.textObject.text);
            }
            if (message.mediaObject != null) {
                intent.putExtra("wb_webpage_title", message.mediaObject.title)
                        .putExtra("wb_webpage_description", message.mediaObject.description)
                        .putExtra("wb_webpage_action_url", message.mediaObject.actionUrl)
                        .putExtra("wb_webpage_thumb_data", message.mediaObject.thumbData);
            }
            if (message.multiImageObject != null && message.multiImageObject.imageList != null) {
                intent.putParcelableArrayListExtra("wb_images", message.multiImageObject.imageList);
                uris.addAll(message.multiImageObject.imageList);
            }
            if (message.videoSourceObject != null && message.videoSourceObject.videoPath != null) {
                intent.putExtra("wb_video", message.videoSourceObject.videoPath);
                uris.add(message.videoSourceObject.videoPath);
            }
            if (message.superGroupObject != null) {
                intent.putExtra("wb_super_group_name", message.superGroupObject.sgName)
                        .putExtra("wb_super_group_section", message.superGroupObject.secName)
                        .putExtra("wb_super_group_extra", message.superGroupObject.sgExtParam);
            }
            if (!uris.isEmpty()) {
                ClipData clip = ClipData.newRawUri("wb_media", uris.get(0));
                for (int i = 1; i < uris.size(); i++) {
                    clip.addItem(new ClipData.Item(uris.get(i)));
                }
                intent.setClipData(clip);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if (mLog) {
                Log.d("WeiboSDK", "share to Weibo: " + intent.getExtras());
            }
            activity.startActivityForResult(intent, REQUEST_CODE_SHARE);
        }

        @Override
        public void doResultIntent(Intent data, WbShareCallback callback) {
            // No Intent back means the user left the Weibo app without posting.
            int code = data == null ? RESULT_CANCEL : data.getIntExtra("wb_err_code", RESULT_CANCEL);
            if (code == RESULT_OK) {
                callback.onComplete();
            } else if (code == RESULT_CANCEL) {
                callback.onCancel();
            } else {
                callback.onError(new UiError(code, data.getStringExtra("wb_err_msg")));
            }
        }
    }
}

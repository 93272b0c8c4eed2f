// Stand-in for the XHS share SDK: keeps the registration and hands a note to the XHS app with an Intent that carries
// the note's text and its content URIs (with a read grant). The app's answer comes back through XhsShareResultActivity.
package com.xingin.xhssharesdk.core;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.xingin.xhssharesdk.XhsShareSdkTools;
import com.xingin.xhssharesdk.callback.XhsShareCallback;
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback;
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig;
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean;
import com.xingin.xhssharesdk.model.sharedata.XhsNote;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class XhsShareSdk {
    public static final String ACTION_SHARE_NOTE = "com.xingin.xhs.action.SHARE_NOTE";
    public static final int ERROR_NOT_REGISTERED = -1;
    public static final int ERROR_START_FAILED = -2;
    public static final int ERROR_NO_ANSWER = -3;

    static String sAppId;
    static XhsShareGlobalConfig sConfig;
    static XhsShareCallback sShareCallback;

    public static void registerApp(Context context, String appId, XhsShareGlobalConfig config, XhsShareRegisterCallback callback) {
        if (TextUtils.isEmpty(appId)) {
            callback.onError(ERROR_NOT_REGISTERED, "app id is empty", null);
            return;
        }
        sAppId = appId;
        sConfig = config;
        callback.onSuccess();
    }

    public static void setShareCallback(XhsShareCallback callback) {
        sShareCallback = callback;
    }

    /** Starts the XHS app with the note and returns the share's session id. */
    public static String shareNote(Context context, XhsNote note) {
        String sessionId = UUID.randomUUID().toString();
        if (sAppId == null) {
            answerError(sessionId, ERROR_NOT_REGISTERED, "XhsShareSdk.registerApp was not called");
            return sessionId;
        }
        ArrayList<Uri> images = new ArrayList<>();
        if (note.imageInfo != null) {
            for (XhsImageResourceBean image : note.imageInfo.images) {
                images.add(image.uri);
            }
        }
        Uri video = note.videoInfo == null ? null : note.videoInfo.video.uri;
        Uri cover = note.videoInfo == null || note.videoInfo.cover == null ? null : note.videoInfo.cover.uri;
        Intent intent = new Intent(ACTION_SHARE_NOTE).setPackage(XhsShareSdkTools.getXhsPackageName())
                .putExtra("xhs_app_id", sAppId)
                .putExtra("xhs_session_id", sessionId)
                .putExtra("xhs_title", note.title)
                .putExtra("xhs_content", note.content)
                .putParcelableArrayListExtra("xhs_images", images)
                .putExtra("xhs_video", video)
                .putExtra("xhs_cover", cover)
                .putExtra("xhs_caller_package", context.getPackageName())
                .putExtra("xhs_caller_entry", XhsShareResultActivity.class.getName());
        ArrayList<Uri> all = new ArrayList<>(images);
        if (video != null) {
            all.add(video);
        }
        if (cover != null) {
            all.add(cover);
        }
        if (!all.isEmpty()) {
            ClipData clip = ClipData.newRawUri("xhs_note", all.get(0));
            for (int i = 1; i < all.size(); i++) {
                clip.addItem(new ClipData.Item(all.get(i)));
            }
            intent.setClipData(clip);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        log("share note " + sessionId + " with " + all.size() + " media");
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            answerError(sessionId, ERROR_START_FAILED, "XHS app did not take the note: " + e);
        }
        return sessionId;
    }

    static void answerError(String sessionId, int errorCode, String errorMessage) {
        log("share " + sessionId + " failed: " + errorCode + " " + errorMessage);
        if (sShareCallback != null) {
            sShareCallback.onError(sessionId, errorCode, errorMessage, null);
        }
    }

    /** After a finished share the files of the cache folder are deleted, when the config asks for it. */
    static void shareComplete() {
        if (sConfig != null && sConfig.clearCacheWhenShareComplete && sConfig.cacheDirPath != null) {
            File[] files = new File(sConfig.cacheDirPath).listFiles();
            for (File file : files == null ? new File[0] : files) {
                file.delete();
            }
        }
    }

    static void log(String message) {
        if (sConfig != null && sConfig.enableLog && sConfig.shareLogger != null) {
            sConfig.shareLogger.d("XhsShareSdk", message);
        }
    }
}

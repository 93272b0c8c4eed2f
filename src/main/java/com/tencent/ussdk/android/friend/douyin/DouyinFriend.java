/*
 * Extends USSDKFriendBase for Douyin. Constructing an instance makes sure the shared DouYinOpenApi
 * in DouYinEntryActivity exists and copies it into a static field. Each share or send call then
 * builds a fresh DouyinShare or DouyinSend module around that API and the stored context. invite
 * always reports code 7, and getSdkSceneId maps an action and a message type to a scene id string.
 */
package com.tencent.ussdk.android.friend.douyin;

import android.content.Context;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.api.relation.USSDKFriendReqInfo;
import com.tencent.ussdk.android.base.relation.USSDKFriendBase;
import com.tencent.ussdk.android.tools.log.IMLogger;

public class DouyinFriend extends USSDKFriendBase {

    private Context mCtx;
    /**
     * Static, so the API obtained by the first instance is visible to every later instance. It
     * stays null if entry initialisation failed, and DouyinSend then reports code 17 instead of
     * sending.
     */
    public static DouYinOpenApi mDouyinApi;

    public DouyinFriend(Context ctx) {
        super(ctx);
        IMLogger.d("constructor called");

        if (mCtx == null) {
            mCtx = ctx;
            initDouyin(mCtx);
        }
    }

    /**
     * Delegates to DouYinEntryActivity.initDouyin, which returns early when the API already
     * exists, and then copies whatever that call left behind, which may still be null.
     */
    private void initDouyin(Context ctx) {
        if (ctx == null) {
            IMLogger.e("Must execute MSDKPlatform.initialize() first !!!");
            return;
        }

        if (mDouyinApi != null) {
            return;
        }

        IMLogger.d("initial Douyin start");
        DouYinEntryActivity.initDouyin(mCtx);
        mDouyinApi = DouYinEntryActivity.mDouyinApi;
    }


    @Override
    public void share(USSDKFriendReqInfo info, USSDKResultListener listener, Object... args) {
        IMLogger.d("share called" + info.toString());

        DouyinShare shareModule = new DouyinShare(mCtx, mDouyinApi);
        shareModule.share(info.type, info.title, info.content, info.link, info.thumbPath, info.imagePath, info.videoPath, info.extraJson, listener);
    }

    @Override
    public void sendMessage(USSDKFriendReqInfo info, USSDKResultListener listener, Object... args) {
        IMLogger.d("sendMessage called" + info.toString());

        // DouyinSend registers its reply handlers under a fixed key, so a second send made before
        // the first reply arrives replaces the first send's handlers.
        DouyinSend sendModule = new DouyinSend(mCtx, mDouyinApi);
        sendModule.send(info.type, info.title, info.content, info.link, info.thumbPath, info.imagePath, info.extraJson, listener);
    }

    @Override
    public void invite(USSDKFriendReqInfo info, USSDKResultListener listener, Object... args) {
        IMLogger.d("invite called" + info.toString());

        if (listener != null) {
            listener.onResult(new USSDKResult(7, "not support"));
        }
    }

    @Override
    public String getSdkSceneId(String action, USSDKFriendReqInfo info) {
        // Any combination not matched below, including an action other than share or send, returns
        // the empty string. For example, share with TYPE_DIALOG_PICTURE gives 13, and send with
        // the same type gives 16.
        String sceneId = "";
        if ("share".equals(action)) {
            if (info.type == USSDKFriendReqInfo.TYPE_SILENT_VIDEO
                || info.type == USSDKFriendReqInfo.TYPE_DIALOG_VIDEO) {
                sceneId = "12";
            }
            else if(info.type == USSDKFriendReqInfo.TYPE_SILENT_PICTURE
                    || info.type == USSDKFriendReqInfo.TYPE_DIALOG_PICTURE) {
                sceneId = "13";
            }
        } else if ("send".equals(action)) {
            //发送小程序
            if (info.type == USSDKFriendReqInfo.TYPE_SILENT_MINIAPP
                    || info.type == USSDKFriendReqInfo.TYPE_DIALOG_MINIAPP) {
                sceneId = "14";
            }
            //发送链接
            else if(info.type == USSDKFriendReqInfo.TYPE_SILENT_LINK
                    || info.type == USSDKFriendReqInfo.TYPE_DIALOG_LINK) {
                sceneId = "15";
            }
            //发送图片
            else if(info.type == USSDKFriendReqInfo.TYPE_SILENT_PICTURE
                    || info.type == USSDKFriendReqInfo.TYPE_DIALOG_PICTURE) {
                sceneId = "16";
            }
        }
        return sceneId;
    }

    @Override
    public String getChannelId() {
        return null;
    }
}

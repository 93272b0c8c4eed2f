/*
 * Holds the extInfo JSON key names and share-strategy names used by the Kwai share handlers, along
 * with accessors that read each value through T.getJsonString or T.getJsonBoolean. The plc
 * accessors read in two steps: first they take the plc_info value out of extInfo, then they read
 * the wanted key from that result. submitRequest registers a response listener in
 * KwaiApiEventHandler's shared queue, sends the request, and converts the Kwai response into a
 * USSDKResult for the caller.
 */
package com.tencent.ussdk.android.friend.kwai.common;

import android.app.Activity;

import com.kwai.opensdk.sdk.model.base.BaseReq;
import com.kwai.opensdk.sdk.model.base.BaseResp;
import com.kwai.opensdk.sdk.openapi.IKwaiAPIEventListener;
import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI;
import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.friend.kwai.KwaiApiEventHandler;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;

import java.util.HashSet;
import java.util.Set;

public class KwaiHelper
{
    /**
     * Passed by each image handler to setPlatformArray, so every request names both Kwai apps.
     */
    public final static String[] KWAI_PLATFORM = new String[]{"kwai_app", "nebula_app"};

    // Share Strategy Share mode
    public final static String SHARE_MESSAGE = "sharemessage";
    public final static String SHARE_MESSAGE_TO_BUDDY = "sharemessageToBuddy";

    public final static String SINGLE_PICTURE_PUSHLISH = "SinglePicturePublish";
    public final static String SINGLE_PICTURE_EDIT = "SinglePictureEdit";
    public final static String MULTI_PICTURE_EDIT = "MultiPictureEdit";
    public final static String SINGLE_VIDEO_PUBLISH = "SingleVideoPublish";
    public final static String SINGLE_VIDEO_EDIT = "SingleVideoEdit";
    public final static String SINGLE_VIDEO_CLIP = "SingleVideoClip";
    public final static String AI_CUT_MEDIAS = "AICutMedias";
    public final static String MULTI_MEDIA_CLIP = "MultiMediaClip";

    // Share Mode right now
    public final static String TARGET_OPENID = "target_openid";
    public final static String SOURCE_OPENID = "source_openid";
    public final static String MESSAGE_DESCRIPTION = "message_description";

    public final static String THUMB_PATH = "thumbdata";
    public final static String PLC_INFO = "plc_info";
    public final static String PLC_TITLE = "plc_title";
    public final static String PLC_MP_APPID = "plc_mp_appid";
    public final static String PLC_MP_PATH = "plc_mp_path";

    public final static String SHARE_STRATEGY = "share_strategy";
    // only for media asset
    public final static String DISABLE_FALLBACK = "disable_fallback";
    // only for video cover
    public final static String VIDEO_COVER = "cover";

    public static String getMessageDesciptionString(String extInfo)
    {
        return T.getJsonString(extInfo, MESSAGE_DESCRIPTION);
    }

    /**
     * Two-step lookup: plc_info is read from extInfo first, then plc_mp_appid is read from that
     * value. A request gets a mini-program binding only when this, the title and the path are all
     * non-empty.
     */
    public static String getPlcMpAppIdString(String extInfo) {
        String plcInfo = T.getJsonString(extInfo, PLC_INFO);
        return T.getJsonString(plcInfo, PLC_MP_APPID);
    }

    public static String getPlcTitleString(String extInfo) {
        String plcInfo = T.getJsonString(extInfo, PLC_INFO);
        return T.getJsonString(plcInfo, PLC_TITLE);
    }

    public static String getPlcMpPathString(String extInfo) {
        String plcInfo = T.getJsonString(extInfo, PLC_INFO);
        return T.getJsonString(plcInfo, PLC_MP_PATH);
    }

    public static String getSourceOpenID(String extInfo)
    {
        return T.getJsonString(extInfo, SOURCE_OPENID);
    }

    public static String getTargetOpneID(String extInfo)
    {
        return T.getJsonString(extInfo, TARGET_OPENID);
    }

    /**
     * Its result goes straight into PostShareMediaInfo.mDisableFallback in
     * SinglePictureEditHandler.
     */
    public static Boolean getDisableFallback(String extInfo)
    {
        return T.getJsonBoolean(extInfo, DISABLE_FALLBACK);
    }

    public static String getVideoCover(String extInfo)
    {
        return T.getJsonString(extInfo, VIDEO_COVER);
    }

    /**
     * Returns extInfo's share_strategy if it is one of the ten modes below, else "unknown".
     * Matching is case-sensitive, so "singlepictureedit" gives "unknown".
     */
    public static String getShareStrategy(String extInfo)
    {
        // The set is rebuilt on every call; it only serves as the allow-list for the lookup below.
        Set<String> strategyList = new HashSet<String>();
        strategyList.add(SHARE_MESSAGE);
        strategyList.add(SHARE_MESSAGE_TO_BUDDY);
        strategyList.add(SINGLE_PICTURE_PUSHLISH);
        strategyList.add(SINGLE_PICTURE_EDIT);
        strategyList.add(MULTI_PICTURE_EDIT);
        strategyList.add(SINGLE_VIDEO_PUBLISH);
        strategyList.add(SINGLE_VIDEO_EDIT);
        strategyList.add(SINGLE_VIDEO_CLIP);
        strategyList.add(AI_CUT_MEDIAS);
        strategyList.add(MULTI_MEDIA_CLIP);

        String strategy = T.getJsonString(extInfo, SHARE_STRATEGY);
        return strategyList.contains(strategy) ? strategy : "unknown";
    }


    /**
     * Registers a callback and then sends the request. The listener may be null, in which case the
     * response is logged and discarded.
     */
    public static void submitRequest(final Activity activity, IKwaiOpenAPI kwaiOpenApi,
                                     BaseReq request, final USSDKResultListener listener) {

        // Registration comes before sendReq so the handler is already in place when Kwai responds.
        // Every request uses the same KWAI_SHARE_CALLBACK key.
        KwaiApiEventHandler.mKwaiMessageQueue.put(KwaiApiEventHandler.KWAI_SHARE_CALLBACK, new IKwaiAPIEventListener() {
            @Override
            public void onRespResult(BaseResp result) {
                IMLogger.d("onRespResult result: " + result);

                if (listener != null) {
                    // Maps Kwai codes to results: 1 becomes result 1 ("send success"), -1005
                    // becomes 15 (install latest app), and any other code becomes 9999 carrying
                    // Kwai's own code and message.
                    if (result.errorCode == 1) {
                        listener.onResult(new USSDKResult(1, "send success"));
                    } else if (result.errorCode == -1005) {
                        listener.onResult(new USSDKResult(15, "Please install latest kwai app"));
                    } else {
                        listener.onResult(new USSDKResult(9999
                                , result.errorCode, result.errorMsg));
                    }
                }

                // The entry is removed even when listener is null, so each registration handles a
                // single response.
                KwaiApiEventHandler.mKwaiMessageQueue.remove(KwaiApiEventHandler.KWAI_SHARE_CALLBACK);
            }
        });

        // The Activity here is whatever the caller passed in; the handlers pass
        // T.mGlobalActivityUpToDate.
        kwaiOpenApi.sendReq(request, activity);
    }
}

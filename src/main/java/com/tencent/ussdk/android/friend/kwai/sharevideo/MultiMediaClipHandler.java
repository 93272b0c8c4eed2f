/*
 * Turns file paths and a params string into a MultiMediaClip request tagged "MultiMediaClip" and
 * submits it through KwaiHelper.submitRequest. The steps run in a fixed order: reject a null or
 * empty path array, then fill in the session, platform, content URIs and disable-fallback flag.
 * After that it runs checkArgs, optionally attaches mini-program bind info, and finally submits.
 * Each failed check logs, reports code 11 to a non-null listener and returns, so nothing is sent.
 */
package com.tencent.ussdk.android.friend.kwai.sharevideo;

import android.content.Context;

import com.kwai.opensdk.sdk.model.postshare.MultiMediaClip;
import com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo;
import com.kwai.opensdk.sdk.model.postshare.plc.MiniProgramPlcBindInfo;
import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI;
import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.friend.kwai.common.KwaiFileProvider;
import com.tencent.ussdk.android.friend.kwai.common.KwaiHelper;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;

public class MultiMediaClipHandler
        implements KwaiShareVideoMode
{
    /**
     * Gives the session id and is the handle used to submit the request.
     */
    private IKwaiOpenAPI mKwaiOpenAPI;
    private Context mCtx;


    MultiMediaClipHandler(Context ctx,
                       IKwaiOpenAPI kwaiOpenAPI)
    {
        mKwaiOpenAPI = kwaiOpenAPI;
        mCtx = ctx;
    }

    @Override
    public void sendRequest(String[] pathes,
                            String params,
                            USSDKResultListener listener)
    {
        // Guards against a null or empty array before any request object is built.
        if(pathes == null || pathes.length == 0)
        {
            IMLogger.d("kwai request invalid arguments");
            if (listener != null)
                listener.onResult(new USSDKResult(
                        11,
                        "kwai request invalid arguments"));
            return;
        }

        MultiMediaClip.Req req = new MultiMediaClip.Req();
        req.sessionId = mKwaiOpenAPI.getOpenAPISessionId();
        req.transaction = "MultiMediaClip";
        req.setPlatformArray(KwaiHelper.KWAI_PLATFORM);
        req.mediaInfo = new PostShareMediaInfo();
        // The paths are converted to content URIs through mCtx; this is the only use of the
        // context.
        req.mediaInfo.mMultiMediaAssets = KwaiFileProvider.getContentUris(mCtx, pathes);

        req.mediaInfo.mDisableFallback = KwaiHelper.getDisableFallback(params);
        // checkArgs runs before bind info is attached, so the bind info is not covered by this
        // check.
        if (!req.checkArgs())
        {
            IMLogger.d("kwai request invalid arguments");
            if (listener != null)
                listener.onResult(new USSDKResult(
                        11,
                        "kwai request invalid arguments"));
            return;
        }

        //读取Plc相关参数
        String appId = KwaiHelper.getPlcMpAppIdString(params);
        String title = KwaiHelper.getPlcTitleString(params);
        String path = KwaiHelper.getPlcMpPathString(params);
        // All three values must be non-empty. If appId and title are set but path is empty, the
        // request still goes out, just without bind info.
        if(!T.ckIsEmpty(appId) && !T.ckIsEmpty(title) && !T.ckIsEmpty(path))
        {
            // The constructor takes its arguments in the order title, appId, path, which differs
            // from the order they are read above.
            req.mPlcBindInfo = new MiniProgramPlcBindInfo(title, appId, path);
        }

        // Uses the global activity, not mCtx, and passes the listener along to receive the result.
        KwaiHelper.submitRequest(T.mGlobalActivityUpToDate, mKwaiOpenAPI, req, listener);
    }
}

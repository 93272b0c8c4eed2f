/*
 * Builds a Kwai multi-media clip request with the transaction tag "AICutMedias" from a list of
 * file paths and passes it to KwaiHelper.submitRequest. Validation happens in two stages: first
 * the path array is rejected if it is null or empty, then the assembled request's own checkArgs
 * decides. Either failure logs, reports code 11 to a non-null listener and returns without
 * submitting. Unlike the other clip handlers here, it reads no mini-program bind info from params.
 */
package com.tencent.ussdk.android.friend.kwai.sharevideo;

import android.content.Context;

import com.kwai.opensdk.sdk.model.postshare.MultiMediaClip;
import com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo;
import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI;
import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.friend.kwai.common.KwaiFileProvider;
import com.tencent.ussdk.android.friend.kwai.common.KwaiHelper;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;

public class AICutMediasHandler
        implements KwaiShareVideoMode
{
    /**
     * Supplies the session id for each request and is the handle the request is submitted through.
     */
    private IKwaiOpenAPI mKwaiOpenAPI;
    private Context mCtx;


    /**
     * Package-private, so within this package only KwaiShareVideoFactory creates it.
     */
    AICutMediasHandler(Context ctx,
                       IKwaiOpenAPI kwaiOpenAPI)
    {
        mKwaiOpenAPI = kwaiOpenAPI;
        mCtx = ctx;
    }

    @Override
    public void sendRequest(final String[] pathes,
                            String params,
                            USSDKResultListener listener)
    {
        // With a null listener, a rejected call is only logged and the caller gets no result.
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
        req.transaction = "AICutMedias";
        req.setPlatformArray(KwaiHelper.KWAI_PLATFORM);
        req.mediaInfo = new PostShareMediaInfo();
        // mCtx is used only here, to turn the raw paths into content URIs.
        req.mediaInfo.mMultiMediaAssets = KwaiFileProvider.getContentUris(mCtx, pathes);

        // The flag is set before checkArgs, so the request that is checked is exactly the one that
        // is submitted.
        req.mediaInfo.mDisableFallback = KwaiHelper.getDisableFallback(params);
        if (!req.checkArgs())
        {
            IMLogger.d("kwai request invalid arguments");
            if (listener != null)
                listener.onResult(new USSDKResult(
                        11,
                        "kwai request invalid arguments"));
            return;
        }


        // Submission runs against the global activity rather than mCtx, and the listener is passed
        // on so the result comes from the submission.
        KwaiHelper.submitRequest(T.mGlobalActivityUpToDate, mKwaiOpenAPI, req, listener);
    }
}

/*
 * Builds a SingleVideoEdit request tagged "SingleVideoEdit" from file paths and submits it through
 * KwaiHelper.submitRequest. The order is: reject a null or empty path array, then fill in the
 * session, platform and content URIs. It then runs checkArgs, adds mini-program bind info only
 * when appId, title and path are all non-empty, and submits. Each failed check logs, reports code
 * 11 to a non-null listener and returns without sending.
 */
package com.tencent.ussdk.android.friend.kwai.sharevideo;

import android.content.Context;

import com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo;
import com.kwai.opensdk.sdk.model.postshare.SingleVideoEdit;
import com.kwai.opensdk.sdk.model.postshare.plc.MiniProgramPlcBindInfo;
import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI;
import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.friend.kwai.common.KwaiFileProvider;
import com.tencent.ussdk.android.friend.kwai.common.KwaiHelper;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;

public class SingleVideoEditHandler
        implements KwaiShareVideoMode
{
    /**
     * Provides the session id and is the handle through which the request is submitted.
     */
    private IKwaiOpenAPI mKwaiOpenAPI;
    private Context mCtx;


    SingleVideoEditHandler(Context ctx,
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
        // Stops before any request object is built or any URI conversion is attempted.
        if(pathes == null || pathes.length == 0)
        {
            IMLogger.d("kwai request invalid arguments");
            if (listener != null)
                listener.onResult(new USSDKResult(
                        11,
                        "kwai request invalid arguments"));
            return;
        }

        SingleVideoEdit.Req req = new SingleVideoEdit.Req();
        req.sessionId = mKwaiOpenAPI.getOpenAPISessionId();
        req.transaction = "SingleVideoEdit";
        req.setPlatformArray(KwaiHelper.KWAI_PLATFORM);
        req.mediaInfo = new PostShareMediaInfo();
        // mCtx is used only to map the paths to content URIs.
        req.mediaInfo.mMultiMediaAssets = KwaiFileProvider.getContentUris(mCtx, pathes);

        // Only the session, platform and media fields are set at this point, so only they can
        // affect the outcome.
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
        // Each of the three values must be non-empty; missing any one means the request is sent
        // without bind info.
        if(!T.ckIsEmpty(appId) && !T.ckIsEmpty(title) && !T.ckIsEmpty(path))
        {
            req.mPlcBindInfo = new MiniProgramPlcBindInfo(title, appId, path);
        }

        // Submission goes through the global activity; the listener receives whatever result that
        // path produces.
        KwaiHelper.submitRequest(T.mGlobalActivityUpToDate, mKwaiOpenAPI, req, listener);
    }
}

/*
 * Builds a SingleVideoClip request tagged "SingleVideoClip" from file paths and submits it through
 * KwaiHelper.submitRequest. It first rejects a null or empty path array, then fills in the
 * session, platform and content URIs. Next it runs checkArgs, adds mini-program bind info when
 * params supplies all of its parts, and then submits. Unlike the multi-media handlers, it does not
 * read a disable-fallback flag from params.
 */
package com.tencent.ussdk.android.friend.kwai.sharevideo;

import android.content.Context;

import com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo;
import com.kwai.opensdk.sdk.model.postshare.SingleVideoClip;
import com.kwai.opensdk.sdk.model.postshare.plc.MiniProgramPlcBindInfo;
import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI;
import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.friend.kwai.common.KwaiFileProvider;
import com.tencent.ussdk.android.friend.kwai.common.KwaiHelper;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;

public class SingleVideoClipHandler
        implements KwaiShareVideoMode
{
    /**
     * Source of the session id and the handle that the request is submitted through.
     */
    private IKwaiOpenAPI mKwaiOpenAPI;
    private Context mCtx;


    SingleVideoClipHandler(Context ctx,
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
        // A rejected call reports code 11 only if the listener is non-null; otherwise it is just
        // logged.
        if(pathes == null || pathes.length == 0)
        {
            IMLogger.d("kwai request invalid arguments");
            if (listener != null)
                listener.onResult(new USSDKResult(
                        11,
                        "kwai request invalid arguments"));
            return;
        }

        SingleVideoClip.Req req = new SingleVideoClip.Req();
        req.sessionId = mKwaiOpenAPI.getOpenAPISessionId();
        req.transaction = "SingleVideoClip";
        req.setPlatformArray(KwaiHelper.KWAI_PLATFORM);
        req.mediaInfo = new PostShareMediaInfo();
        // All paths are passed on, even though the request type handles a single video; what
        // checkArgs accepts decides whether more than one path is allowed.
        req.mediaInfo.mMultiMediaAssets = KwaiFileProvider.getContentUris(mCtx, pathes);

        // 检查参数合法性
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
        // A partial set, such as a title with no appId, is silently dropped rather than reported
        // as an error.
        if(!T.ckIsEmpty(appId) && !T.ckIsEmpty(title) && !T.ckIsEmpty(path))
        {
            req.mPlcBindInfo = new MiniProgramPlcBindInfo(title, appId, path);
        }

        // The result reaches the listener from the submission path, which runs on the global
        // activity instead of mCtx.
        KwaiHelper.submitRequest(T.mGlobalActivityUpToDate, mKwaiOpenAPI, req, listener);
    }
}

/*
 * Sends images to Kwai as a single-picture publish. The flow matches the single-picture edit
 * handler without the disable_fallback flag. Null or empty input and checkArgs failures are
 * reported as code 11 to a non-null listener. Otherwise the request goes through
 * KwaiHelper.submitRequest without first checking whether the installed app supports it, and the
 * final result arrives later through the registered callback.
 */
package com.tencent.ussdk.android.friend.kwai.shareimage;

import android.content.Context;

import com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo;
import com.kwai.opensdk.sdk.model.postshare.SinglePicturePublish;
import com.kwai.opensdk.sdk.model.postshare.plc.MiniProgramPlcBindInfo;
import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI;
import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.friend.kwai.common.KwaiFileProvider;
import com.tencent.ussdk.android.friend.kwai.common.KwaiHelper;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;

public class SinglePicturePublishHandler implements KwaiShareImageMode
{
    private IKwaiOpenAPI mKwaiOpenAPI;
    private Context mCtx;

    SinglePicturePublishHandler(Context ctx, IKwaiOpenAPI kwaiOpenAPI)
    {
        mKwaiOpenAPI = kwaiOpenAPI;
        mCtx = ctx;
    }

    @Override
    public void sendRequest(String[] files, String title, String extInfo, USSDKResultListener listener)
    {
        if (files == null || files.length == 0)
        {
            IMLogger.d("kwai request invalid arguments");

            if (listener != null)
            {
                listener.onResult(new USSDKResult(11, "kwai request invalid arguments"));
            }

            return;
        }

        SinglePicturePublish.Req req = new SinglePicturePublish.Req();
        // The session id comes from the same IKwaiOpenAPI instance that later sends the request,
        // so both refer to one API session.
        req.sessionId = mKwaiOpenAPI.getOpenAPISessionId();
        req.transaction = "SinglePicturePublish";
        req.setPlatformArray(KwaiHelper.KWAI_PLATFORM);
        req.mediaInfo = new PostShareMediaInfo();
        // Every path in the array is converted; this code does not limit it to one file, and a
        // missing file appears as "", so checkArgs decides what is allowed.
        req.mediaInfo.mMultiMediaAssets = KwaiFileProvider.getContentUris(mCtx, files);

        String mpAppid = KwaiHelper.getPlcMpAppIdString(extInfo);
        String plcTitle = KwaiHelper.getPlcTitleString(extInfo);
        String mpPath = KwaiHelper.getPlcMpPathString(extInfo);

        // A binding is added only when all three plc values are non-empty; if any is missing, the
        // request goes out without one.
        if (!T.ckIsEmpty(mpAppid) && !T.ckIsEmpty(plcTitle) && !T.ckIsEmpty(mpPath)) {
            req.mPlcBindInfo = new MiniProgramPlcBindInfo(plcTitle, mpAppid, mpPath);
        }

        // Validation runs after the media and binding are set, so it covers the converted URIs as
        // well.
        if (req.checkArgs() == false)
        {
            IMLogger.d("kwai request invalid arguments");

            if (listener != null)
            {
                listener.onResult(new USSDKResult(11, "kwai request invalid arguments"));
            }

            return;
        }

        // Any Kwai result, including errors returned by the app, reaches the listener
        // asynchronously through the KwaiHelper callback rather than from this method.
        KwaiHelper.submitRequest(T.mGlobalActivityUpToDate, mKwaiOpenAPI, req, listener);
    }
}

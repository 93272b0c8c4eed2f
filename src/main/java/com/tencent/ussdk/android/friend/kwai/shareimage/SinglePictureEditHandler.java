/*
 * Sends images to Kwai's single-picture editor. The input is checked for emptiness, turned into
 * content URIs, given the disable_fallback flag and an optional mini-program binding, and
 * validated with checkArgs. It is then submitted through KwaiHelper with no app-support check.
 * Failures before submission report code 11 to the listener when one is given.
 */
package com.tencent.ussdk.android.friend.kwai.shareimage;

import android.content.Context;

import com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo;
import com.kwai.opensdk.sdk.model.postshare.SinglePictureEdit;
import com.kwai.opensdk.sdk.model.postshare.plc.MiniProgramPlcBindInfo;
import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI;
import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.friend.kwai.common.KwaiFileProvider;
import com.tencent.ussdk.android.friend.kwai.common.KwaiHelper;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;

public class SinglePictureEditHandler implements KwaiShareImageMode
{
	private IKwaiOpenAPI mKwaiOpenAPI;
	private Context mCtx;

	SinglePictureEditHandler(Context ctx, IKwaiOpenAPI kwaiOpenAPI)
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

		SinglePictureEdit.Req req = new SinglePictureEdit.Req();
		req.sessionId = mKwaiOpenAPI.getOpenAPISessionId();
		req.transaction = "SinglePictureEdit";
		req.setPlatformArray(KwaiHelper.KWAI_PLATFORM);
		req.mediaInfo = new PostShareMediaInfo();
		// Every path in the array is converted; this code does not limit it to one file, so
		// checkArgs decides what is allowed.
		req.mediaInfo.mMultiMediaAssets = KwaiFileProvider.getContentUris(mCtx, files);
		// This is the only image handler that copies disable_fallback from extInfo into the media
		// info.
		req.mediaInfo.mDisableFallback = KwaiHelper.getDisableFallback(extInfo);

		String mpAppid = KwaiHelper.getPlcMpAppIdString(extInfo);
		String plcTitle = KwaiHelper.getPlcTitleString(extInfo);
		String mpPath = KwaiHelper.getPlcMpPathString(extInfo);

		// The binding needs the appid, title and path all non-empty; a partial plc_info is
		// ignored.
		if (!T.ckIsEmpty(mpAppid) && !T.ckIsEmpty(plcTitle) && !T.ckIsEmpty(mpPath)) {
			req.mPlcBindInfo = new MiniProgramPlcBindInfo(plcTitle, mpAppid, mpPath);
		}

		if (req.checkArgs() == false)
		{
			IMLogger.d("kwai request invalid arguments");

			if (listener != null)
			{
				listener.onResult(new USSDKResult(11, "kwai request invalid arguments"));
			}

			return;
		}

		// Uses the global current Activity rather than mCtx, because KwaiHelper.submitRequest
		// sends through an Activity.
		KwaiHelper.submitRequest(T.mGlobalActivityUpToDate, mKwaiOpenAPI, req, listener);
	}
}

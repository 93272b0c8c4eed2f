/*
 * Sends several images to Kwai's multi-picture editor. sendRequest rejects a null or empty array
 * with code 11 and converts the paths to content URIs. It attaches a mini-program binding only
 * when all three plc fields are present, and validates the request with checkArgs. It submits
 * through KwaiHelper only if the installed Kwai reports support for multi-picture editing;
 * otherwise it reports code 7.
 */
package com.tencent.ussdk.android.friend.kwai.shareimage;

import android.app.Activity;
import android.content.Context;

import com.kwai.opensdk.sdk.model.postshare.MultiPictureEdit;
import com.kwai.opensdk.sdk.model.postshare.PostShareMediaInfo;
import com.kwai.opensdk.sdk.model.postshare.plc.MiniProgramPlcBindInfo;
import com.kwai.opensdk.sdk.openapi.IKwaiOpenAPI;
import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.friend.kwai.common.KwaiFileProvider;
import com.tencent.ussdk.android.friend.kwai.common.KwaiHelper;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;

public class MultiPictureEditHandler implements KwaiShareImageMode {

	private IKwaiOpenAPI mKwaiOpenAPI;
	private Context mCtx;

	MultiPictureEditHandler(Context ctx, IKwaiOpenAPI kwaiOpenAPI) {
		mKwaiOpenAPI = kwaiOpenAPI;
		mCtx = ctx;
	}
	
	@Override
	public void sendRequest(String[] files, String title,
			String extInfo, USSDKResultListener listener) {

		if (files == null || files.length == 0) {
			IMLogger.d("kwai request invalid arguments");

			if (listener != null) {
				listener.onResult(new USSDKResult(
					11, 
					"kwai request invalid arguments"));
			}

			return;
		}

		MultiPictureEdit.Req req = new MultiPictureEdit.Req();
		req.sessionId = mKwaiOpenAPI.getOpenAPISessionId();
		req.transaction = "MultiPictureEdit";
		req.setPlatformArray(KwaiHelper.KWAI_PLATFORM);
		req.mediaInfo = new PostShareMediaInfo();
		// A missing file appears here as ""; whether that passes is left to checkArgs below.
		req.mediaInfo.mMultiMediaAssets = KwaiFileProvider.getContentUris(mCtx, files);

		String mpAppid = KwaiHelper.getPlcMpAppIdString(extInfo);
		String plcTitle = KwaiHelper.getPlcTitleString(extInfo);
		String mpPath = KwaiHelper.getPlcMpPathString(extInfo);

		// If even one of the three plc values is empty, the binding is left out and no error is
		// raised.
		if (!T.ckIsEmpty(mpAppid) && !T.ckIsEmpty(plcTitle) && !T.ckIsEmpty(mpPath)) {
			req.mPlcBindInfo = new MiniProgramPlcBindInfo(plcTitle, mpAppid, mpPath);
		}

		if (!req.checkArgs()) {
			IMLogger.d("kwai request invalid arguments");

			if (listener != null) {
				listener.onResult(new USSDKResult(
					11, 
					"kwai request invalid arguments"));
			}

			return;
		}

		// 检查支持性
		Activity currentAct = T.mGlobalActivityUpToDate;
		// This support check is what sets this handler apart from the single-picture handlers,
		// which submit without one.
		if (mKwaiOpenAPI.isAppSupportEditMultiPicture(currentAct, req)) {
			KwaiHelper.submitRequest(currentAct, mKwaiOpenAPI, req, listener);
		} else if (listener != null) {
			listener.onResult(new USSDKResult(
				7,
				"Kwai version does not support multi-picture editing"));
		}
	}
}

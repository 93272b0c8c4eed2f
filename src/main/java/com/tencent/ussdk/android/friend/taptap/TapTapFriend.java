/*
 * Implements the TapTap channel of the friend layer. Construction reads the app id and client
 * token from application meta-data, initialises the TapTap SDK once per process through the static
 * isInitialized flag, and only then creates the TapTapShare that carries out shares. share()
 * checks in order that the TapTap app is installed, that the SDK is initialised and that the
 * TapTapShare exists, answering code 15 for the first failure and 17 for the other two, before
 * delegating to TapTapShare. sendMessage and invite answer code 7, and getSdkSceneId and
 * getChannelId return fixed identifiers.
 */
package com.tencent.ussdk.android.friend.taptap;

import android.content.Context;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.api.relation.USSDKFriendReqInfo;
import com.tencent.ussdk.android.base.interfaces.IAppAvailable;
import com.tencent.ussdk.android.base.relation.USSDKFriendBase;
import com.tencent.ussdk.android.tools.DeviceUtils;
import com.tencent.ussdk.android.tools.MetaDataUtils;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;

public class TapTapFriend extends USSDKFriendBase implements IAppAvailable
{
	private static final String	TAPTAP_PACKAGE_NAME			= "com.taptap";
	/**
	 * Static and shared by every instance, so a later TapTapFriend skips SDK initialisation; it
	 * stays false while either meta-data value is empty, which leaves mTapTapShare null.
	 */
	public static boolean isInitialized	= false;
	/**
	 * Passed to TapTapSdkOptions.setEnableLog, and only read when initialisation actually runs.
	 */
	static boolean enableLog				= false;

	private Context mCtx							= null;		//!< 当前Activity
	private TapTapShare mTapTapShare				= null;		//!< TapTap分享对象

	public TapTapFriend(Context ctx)
	{
		super(ctx);
		IMLogger.d("TapTapFriend constructor called");
		if (ctx == null) {
			IMLogger.e("Global activity is null, please init first");
			return;
		}
		// mCtx starts null on each new instance, so this block always runs; the context used comes
		// from T.mGlobalActivityUpToDate, not from ctx.
		if (mCtx == null) {
			mCtx = T.mGlobalActivityUpToDate;
			// 初始化TapTap SDK
			initTapTapSDK();
			
			// Checked after the call because initTapTapSDK returns early without setting the flag
			// when the app id or client token is empty.
			if (isInitialized) {
				// SDK初始化成功后才创建TapTapShare
				mTapTapShare = new TapTapShare(mCtx);
				IMLogger.d("TapTapShare instance created");
			}
		}
	}
	/**
	 * 初始化TapTap SDK
	 */
	private void initTapTapSDK() {
		if (!isInitialized) {
			IMLogger.d("Initializing TapTap SDK");
			
			// 从Application的meta-data中读取TapTap配置信息
			String clientId = MetaDataUtils.readFromApplication(mCtx, "USSDK.TapTapAppId", "");
			String clientToken = MetaDataUtils.readFromApplication(mCtx, "USSDK.TapTapClientToken", "");
			
			if (T.ckIsEmpty(clientId)) {
				IMLogger.e("empty TapTap app id");
				return;
			}
			if (T.ckIsEmpty(clientToken)) {
				IMLogger.e("empty TapTap client token");
				return;
			}
			TapTapSdkOptions tapTapOptions = new TapTapSdkOptions(clientId, clientToken, 0);
			tapTapOptions.setEnableLog(enableLog);

			// 初始化TapTap SDK
			TapTapSdk.init(mCtx, tapTapOptions);

			// Set only after TapTapSdk.init returns, so an exception thrown by init leaves the
			// flag false and a later constructor tries again.
			isInitialized = true;
			IMLogger.d("TapTap SDK initialized successfully");
		}
	}

	@Override
	public boolean isApplicationInstalled() {
		// Looks for the package com.taptap using the inherited context mCurCtx rather than mCtx.
		return DeviceUtils.isAppInstalled(this.mCurCtx, TAPTAP_PACKAGE_NAME);
	}

	@Override
	public boolean isApplicationSupported() {

		return this.isApplicationInstalled();
	}

	@Override
	public void share(USSDKFriendReqInfo reqInfo, USSDKResultListener listener,
			Object... p_object) {
		IMLogger.d("TapTap share request: " + reqInfo.toString());

		if (!isApplicationInstalled()) {
			IMLogger.e("TapTap app is not installed");
			if (listener != null) {
				USSDKResult result = new USSDKResult(15, "TapTap app is not installed");
				listener.onResult(result);
			}
			return;
		}
		
		// 检查TapTap SDK是否已初始化
		if (!isInitialized) {
			IMLogger.e("TapTap SDK not initialized");
			if (listener != null) {
				USSDKResult result = new USSDKResult(17, "TapTap SDK not initialized");
				listener.onResult(result);
			}
			return;
		}
		
		// 检查TapTapShare实例是否存在
		if (mTapTapShare == null) {
			IMLogger.e("TapTapShare instance not created");
			if (listener != null) {
				USSDKResult result = new USSDKResult(17, "TapTapShare instance not created");
				listener.onResult(result);
			}
			return;
		}

		// 使用TapTap Share SDK进行分享
		mTapTapShare.share(reqInfo.type, reqInfo.title, reqInfo.content, reqInfo.link, reqInfo.thumbPath, reqInfo.imagePath, reqInfo.videoPath, reqInfo.extraJson, listener);
	}

	@Override
	public void sendMessage(USSDKFriendReqInfo reqInfo,
			USSDKResultListener listener, Object... p_object) {
		IMLogger.d("TapTap send message request: " + reqInfo.toString());
		// TapTap不支持直接发送消息
		if (listener != null) {
			USSDKResult result = new USSDKResult(7, "TapTap does not support send message feature");
			listener.onResult(result);
		}
	}

	@Override
	public void invite(USSDKFriendReqInfo reqInfo,
			USSDKResultListener listener, Object... p_object) {
		IMLogger.d("TapTap invite request: " + reqInfo.toString());
		// TapTap不支持邀请功能
		if (listener != null) {
			USSDKResult result = new USSDKResult(7, "TapTap does not support invite feature");
			listener.onResult(result);
		}
	}

	@Override
	public String getSdkSceneId(String action, USSDKFriendReqInfo reqInfo) {
		// Only the share action has scene ids: silent and dialog text types map to one id, silent
		// and dialog picture types to another, and any other type or action, such as a dialog link
		// share, yields "".
		if ("share".equals(action)) {
			// 根据分享类型返回不同的场景ID
			if (reqInfo.type == USSDKFriendReqInfo.TYPE_SILENT_TEXT || 
				reqInfo.type == USSDKFriendReqInfo.TYPE_DIALOG_TEXT) {
				return "52";
			} else if (reqInfo.type == USSDKFriendReqInfo.TYPE_SILENT_PICTURE || 
					 reqInfo.type == USSDKFriendReqInfo.TYPE_DIALOG_PICTURE) {
				return "53";
			}
		}
		return "";
	}

	@Override
	public String getChannelId() {
		return "taptap";
	}
}

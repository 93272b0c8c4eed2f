/*
 * Exposes the friend-relation actions for one external app, which is identified by the package
 * name in BILIBILI_PACKAGE_NAME. Whether that app is installed decides both support and sharing.
 * share passes the request to a new BilibiliShare, while invite and sendMessage answer at once
 * with result code 7. The context comes from USSDKFriendBase through mCurCtx.
 */
package com.tencent.ussdk.android.friend.bilibili;

import android.content.Context;

import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.api.relation.USSDKFriendReqInfo;
import com.tencent.ussdk.android.base.interfaces.IAppAvailable;
import com.tencent.ussdk.android.base.relation.USSDKFriendBase;
import com.tencent.ussdk.android.tools.DeviceUtils;
import com.tencent.ussdk.android.tools.log.IMLogger;

public class BilibiliFriend extends USSDKFriendBase implements IAppAvailable {
	private static final String BILIBILI_PACKAGE_NAME = "tv.danmaku.bili";

	public BilibiliFriend(Context context) {
		super(context);
		IMLogger.d("BilibiliFriend constructor called");
	}

	@Override
	public boolean isApplicationInstalled() {
		return DeviceUtils.isAppInstalled(mCurCtx, BILIBILI_PACKAGE_NAME);
	}

	@Override
	public boolean isApplicationSupported() {
		// Support means only that the package is installed, so the two checks always agree.
		return isApplicationInstalled();
	}

	@Override
	public void invite(USSDKFriendReqInfo info, USSDKResultListener listener, Object... extra) {
		IMLogger.d("Not Support");
		if (null != listener) {
			listener.onResult(new USSDKResult(7));
		}
	}

	@Override
	public void share(USSDKFriendReqInfo info, USSDKResultListener listener, Object... extra) {
		// The install check runs before any network request, so a missing app ends the call with
		// code 15 and no BilibiliShare is created.
		if (!isApplicationInstalled()) {
			IMLogger.d("bilibili app is not installed");
			if (listener != null) {
				listener.onResult(new USSDKResult(15, "bilibili app is not installed"));
			}
			return;
		}
		// BilibiliShare has no fields, so a new instance per call carries nothing from one share
		// to the next.
		new BilibiliShare().share(info, listener);
	}

	@Override
	public void sendMessage(USSDKFriendReqInfo info, USSDKResultListener listener, Object... extra) {
		IMLogger.d("Not Support");
		if (null != listener)
			listener.onResult(new USSDKResult(7));
	}

	@Override
	public String getSdkSceneId(String action, USSDKFriendReqInfo info) {
		// Only action "share" with a silent or dialog video type yields "42". Any other action or
		// type, for example action "invite", gets the empty string.
		if("share".equals(action)){//分享
			if(info.type==USSDKFriendReqInfo.TYPE_SILENT_VIDEO||info.type==USSDKFriendReqInfo.TYPE_DIALOG_VIDEO){
				return "42";
			}
		}
		return "";
	}

	@Override
	public String getChannelId() {
		return "";
	}

}

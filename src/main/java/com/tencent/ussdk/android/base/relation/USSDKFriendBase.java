package com.tencent.ussdk.android.base.relation;

import android.content.Context;

import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.api.relation.USSDKFriendReqInfo;

/**
 * A share channel: hands a request to its app and answers the listener once.
 */
public abstract class USSDKFriendBase {

	protected Context mCurCtx;

	public USSDKFriendBase(Context context) {
		mCurCtx = context;
	}

	public abstract void share(USSDKFriendReqInfo info, USSDKResultListener listener, Object... extra);

	public abstract void sendMessage(USSDKFriendReqInfo info, USSDKResultListener listener, Object... extra);

	public abstract void invite(USSDKFriendReqInfo info, USSDKResultListener listener, Object... extra);

	/**
	 * @param action "share" or "send"
	 */
	public abstract String getSdkSceneId(String action, USSDKFriendReqInfo info);

	public abstract String getChannelId();
}

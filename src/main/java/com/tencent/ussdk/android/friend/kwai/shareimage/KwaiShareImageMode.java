/*
 * Common entry point through which each image handler builds and sends one Kwai request.
 */
package com.tencent.ussdk.android.friend.kwai.shareimage;

import com.tencent.ussdk.android.api.USSDKResultListener;

public interface KwaiShareImageMode {
	void sendRequest(String[] files,String title,String extInfo,USSDKResultListener listener);
}

package com.tencent.ussdk.android.api;

/**
 * Receives the one result of a call.
 */
public interface USSDKResultListener<D extends USSDKResult> {

	void onResult(D result);
}

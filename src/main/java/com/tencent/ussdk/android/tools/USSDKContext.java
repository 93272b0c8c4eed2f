package com.tencent.ussdk.android.tools;

import android.content.Context;

/**
 * The application context, stored by the init step.
 */
public class USSDKContext {

	private static Context sAppContext;

	public static Context getAppContext() {
		return sAppContext;
	}

	public static void setAppContext(Context context) {
		sAppContext = context == null ? null : context.getApplicationContext();
	}
}

/*
 * Writes each message to logcat under the single tag USSDK, with one method per log level.
 */
package com.tencent.ussdk.android.tools.log;

import android.util.Log;

/**
 * Logcat under one tag.
 */
public class IMLogger {

	private static final String TAG = "USSDK";

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	/**
	 * This form also logs the throwable's stack trace.
	 */
	public static void e(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}
}

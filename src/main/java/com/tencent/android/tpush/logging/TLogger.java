/*
 * Sends the push SDK's debug, info, warning and error messages straight to logcat, each under its
 * caller's own tag.
 */
package com.tencent.android.tpush.logging;

import android.util.Log;

/**
 * The push SDK's log, written to logcat.
 */
public class TLogger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg, Throwable error) {
        Log.w(tag, msg, error);
    }

    public static void e(String tag, String msg, Throwable error) {
        Log.e(tag, msg, error);
    }
}

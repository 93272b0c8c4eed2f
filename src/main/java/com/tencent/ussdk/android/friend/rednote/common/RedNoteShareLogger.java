/*
 * Adapts the RedNote share SDK's IShareLogger callbacks onto IMLogger: each level method calls the
 * IMLogger method of the same letter, and every line is built as "[RedNote] " + tag + ": " +
 * message, so tag "Share" with message "ok" is logged as "[RedNote] Share: ok".
 */
package com.tencent.ussdk.android.friend.rednote.common;

import com.tencent.ussdk.android.tools.log.IMLogger;
import com.xingin.xhssharesdk.log.IShareLogger;

/**
 * Default logger implementation for RedNote SDK
 * Delegates all logging calls to the application's IMLogger
 */
public class RedNoteShareLogger implements IShareLogger {

    @Override
    public void d(String tag, String message) {
        IMLogger.d("[RedNote] " + tag + ": " + message);
    }

    @Override
    public void i(String tag, String message) {
        IMLogger.i("[RedNote] " + tag + ": " + message);
    }

    @Override
    public void v(String tag, String message) {
        IMLogger.v("[RedNote] " + tag + ": " + message);
    }

    @Override
    public void w(String tag, String message, Throwable tr) {
        IMLogger.w("[RedNote] " + tag + ": " + message);
    }

    @Override
    public void e(String tag, String message, Throwable tr) {
        IMLogger.e("[RedNote] " + tag + ": " + message);
    }
}

/*
 * Maps a trace level to a bit mask on the shared printer, and routes each call with its level bit,
 * thread and time.
 */
package com.rallaria.pandora.srp.util.log;

import com.rallaria.srp.screenrecord.AndroidLogPrinter;

/**
 * Static tagged logger of the SDK. Messages go to AndroidLogPrinter, whose level mask is set by
 * the trace level: 0 off, 1 error, 2 warning, 3 info, 4 debug, 5 all.
 */
public class LogUtil {
    private static final int VERBOSE = 1, DEBUG = 2, INFO = 4, WARN = 8, ERROR = 16;
    /**
     * Indexed by trace level; from 48 on, each step adds the next lower level's bit, e.g. 56 = 48
     * + WARN, and 63 also takes VERBOSE.
     */
    private static final int[] MASKS = {0, 48, 56, 60, 62, 63};

    public static void setTraceLevel(int level) {
        // Out-of-range levels clamp: 9 uses index 5 (63), and -2 uses index 0 (0).
        AndroidLogPrinter.INSTANCE.setLevel(MASKS[Math.max(0, Math.min(level, MASKS.length - 1))]);
    }

    public static void v(String tag, String msg) {
        log(VERBOSE, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        log(INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        log(WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable t) {
        log(WARN, tag, msg, t);
    }

    public static void e(String tag, String msg) {
        log(ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable t) {
        log(ERROR, tag, msg, t);
    }

    private static void log(int level, String tag, String msg, Throwable t) {
        // String.valueOf turns a null message into "null" rather than passing null on.
        AndroidLogPrinter.INSTANCE.log(level, Thread.currentThread(), System.currentTimeMillis(), tag, String.valueOf(msg), t);
    }
}

/*
 * Forwards log records to the Android system log, picking the priority from the numeric level; the
 * thread and timestamp are not used.
 */
package com.rallaria.srp.screenrecord;

import android.util.Log;

public final class AndroidLogPrinter extends LogWriter {
    public static final AndroidLogPrinter INSTANCE = new AndroidLogPrinter();


    @Override
    public void write(int logLevel, Thread thread, long timestamp, String tag, String msg, Throwable t) {
        // Levels 16 and 32 both go to error, 8 to warn, 4 to info, 2 to debug and 1 to verbose;
        // any other value writes nothing.
        switch (logLevel) {
            case 16:
            case 32:
                Log.e(tag, msg, t);
                break;
            case 8:
                Log.w(tag, msg, t);
                break;
            case 4:
                Log.i(tag, msg, t);
                break;
            case 2:
                Log.d(tag, msg, t);
                break;
            case 1:
                Log.v(tag, msg, t);
                break;
        }
    }
}

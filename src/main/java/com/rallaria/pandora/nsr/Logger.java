/*
 * Sends log messages to the native logger once NDKHelper reports the library loaded. Until then,
 * every call logs an error about the missing library and writes the message to the Android log
 * itself.
 */
package com.rallaria.pandora.nsr;

import android.util.Log;

import com.rallaria.pandora.srp.util.NDKHelper;

public class Logger {
    public static native void nativeLog(String message, int level);

    public static void logMessage(String message, int level) {
        Boolean loaded;
        if (!NDKHelper.loaded) {
            Log.e("NDKHelper",
                    "--------------------------------------------\n.so has not been loaded. To use JUI helper, please initialize with \nNDKHelper::Init( ANativeActivity* activity, const char* helper_class_name, const char* native_soname);\n--------------------------------------------\n");
            loaded = Boolean.FALSE;
        } else {
            loaded = Boolean.TRUE;
        }
        if (loaded) {
            nativeLog(message, level);
        } else {
            // Fallback levels: 0 is debug, 1 is error, and any other level is dropped.
            if (level == 0) {
                Log.d("GameJoyRecorder", message);
            } else if (level == 1) {
                Log.e("GameJoyRecorder", message);
            }

        }
    }
}

/*
 * Loads the recorder's native libraries when the class is first initialised and keeps the outcome
 * in a shared volatile flag, which checkLoaded reports before the native path setter is used.
 */
package com.rallaria.pandora.srp.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.rallaria.srp.screenrecord.RecordSettings;

public class NDKHelper {
    public static volatile boolean loaded = false;

    static {
        try {
            // WGRecorder is loaded first and only when in-game music is supported; if it fails,
            // GameJoyRecorder is skipped too and the flag stays false.
            if (RecordSettings.INSTANCE.isGameInnerMusicSupported()) {
                System.loadLibrary("WGRecorder");
            }
            System.loadLibrary("GameJoyRecorder");
            loaded = true;
        } catch (Throwable e) {
            // A missing library throws UnsatisfiedLinkError, an Error.
            loaded = false;
            e.printStackTrace();
        }
    }

    public NDKHelper(Activity activity) {
    }

    public native void nativeSetSystemPath(Context context, String rootPath, String tmpPath);

    /**
     * Returns a boxed value, and logs a multi-line error when the libraries did not load.
     */
    public static Boolean checkLoaded() {
        if (NDKHelper.loaded) {
            return Boolean.TRUE;
        } else {
            Log.e("NDKHelper", "--------------------------------------------" + "\n" + ".so has not been loaded. To use JUI helper, please initialize with " + "\n" + "NDKHelper::Init( ANativeActivity* activity, const char* helper_class_name, const char* native_soname);" + "\n" + "--------------------------------------------" + "\n");
            return Boolean.FALSE;
        }
    }
}

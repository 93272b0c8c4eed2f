/*
 * Holds the current Activity and a main-thread Handler as shared static state, and uses them for
 * app-wide lookups: the target SDK version from the package manager, the application context, and
 * running work on the main thread.
 */
package com.rallaria.srp.screenrecord;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * AppContext
 */
public class AppContext {

    public static Activity currentActivity;
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Get TargetSdkVersion
     * @return targetSdkVersion
     */
    public static int getTargetSdkVersion() {
        // Stays 0 when currentActivity is null or the lookup throws, so callers get 0 instead of
        // an exception.
        int targetSdkVersion = 0;
        try {
            final PackageInfo packageInfo = currentActivity.getPackageManager().getPackageInfo(ResUtil.appContext.getPackageName(), 0);
            targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
        } catch (Exception e) {
            LogUtil.e("PSR SRCommon", "Failed to get package info or targetSDKVersion in start record: ", e);
        }
        return targetSdkVersion;
    }

    public static Context getAppContext() {
        if (currentActivity == null) {
            LogUtil.i("PSR SRCommon", "context is null");
        }

        return currentActivity.getApplicationContext();
    }

    /**
     * run on ui thread
     * @param runnable
     */
    public static void runOnMainThread(Runnable runnable) {
        // Off the main thread the runnable is queued and runs later; on the main thread it runs at
        // once, before this method returns.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }
}

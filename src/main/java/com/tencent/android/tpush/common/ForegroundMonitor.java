package com.tencent.android.tpush.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether any of the app's activities is started, and tells each registered listener, when
 * the app comes back to the foreground, how long it was in the background.
 */
public class ForegroundMonitor {

    public interface ForegroundHandle {
    }

    public interface ForegroundListener extends ForegroundHandle {
        void onForeground(long backgroundDurationMs);
    }

    private static final List<ForegroundHandle> handles = new CopyOnWriteArrayList<>();
    private static Application application;
    private static int startedActivities = 0;
    private static long backgroundSince = 0L;
    // The activity found in the foreground at init, until its first start or stop is seen.
    private static boolean foregroundAtInit = false;

    /**
     * Starts listening to the activities of the context's application, counting an app already in
     * the foreground as one started activity, whose own start, if it comes next, is not counted
     * again; later calls for the same application do nothing.
     */
    public static synchronized void init(Context context) {
        Application app = (Application) context.getApplicationContext();
        if (app == application) {
            return;
        }
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(callbacks);
        }
        application = app;
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        foregroundAtInit = state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        startedActivities = foregroundAtInit ? 1 : 0;
        backgroundSince = 0L;
        app.registerActivityLifecycleCallbacks(callbacks);
    }

    public static void register(ForegroundHandle handle) {
        handles.add(handle);
    }

    public static void unregister(ForegroundHandle handle) {
        handles.remove(handle);
    }

    public static synchronized boolean isForeground() {
        return startedActivities > 0;
    }

    private static void onStarted() {
        long backgroundMs;
        synchronized (ForegroundMonitor.class) {
            if (foregroundAtInit) {
                foregroundAtInit = false;
                return;
            }
            if (startedActivities++ > 0) {
                return;
            }
            // The first start after init had no background time to measure.
            backgroundMs = backgroundSince > 0L ? SystemClock.elapsedRealtime() - backgroundSince : 0L;
        }
        for (ForegroundHandle handle : handles) {
            if (handle instanceof ForegroundListener) {
                ((ForegroundListener) handle).onForeground(backgroundMs);
            }
        }
    }

    private static synchronized void onStopped() {
        foregroundAtInit = false;
        if (startedActivities > 0 && --startedActivities == 0) {
            backgroundSince = SystemClock.elapsedRealtime();
        }
    }

    private static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            onStarted();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            onStopped();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };
}

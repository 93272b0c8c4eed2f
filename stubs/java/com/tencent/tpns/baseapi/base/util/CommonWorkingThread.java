package com.tencent.tpns.baseapi.base.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Stand-in for the push SDK's shared worker, which no registry serves: one background thread that
 * runs tasks in order, the delayed ones after their delay.
 */
public class CommonWorkingThread {

    private static CommonWorkingThread instance;

    private final Handler handler;

    private CommonWorkingThread() {
        HandlerThread thread = new HandlerThread("CommonWorkingThread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static synchronized CommonWorkingThread getInstance() {
        if (instance == null) {
            instance = new CommonWorkingThread();
        }
        return instance;
    }

    public boolean execute(TTask task) {
        return handler.post(task);
    }

    public boolean execute(TTask task, long delayMs) {
        return handler.postDelayed(task, delayMs);
    }
}

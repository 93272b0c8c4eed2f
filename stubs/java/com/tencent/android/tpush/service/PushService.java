package com.tencent.android.tpush.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the push SDK's service, which cannot be had: it keeps no server connection. It is
 * alive from onCreate to onDestroy, and holds the text of each start intent's "content" extra as a
 * received message until the dispatcher takes it, e.g.
 * adb shell am startservice -n com.Calranor.JustDanceMobile/com.tencent.android.tpush.service.PushService -e content hi
 */
public class PushService extends Service {

    private static volatile boolean alive;
    private static final List<String> messages = new ArrayList<>();

    public static boolean isAlive() {
        return alive;
    }

    /**
     * The held messages, taken out of the service when take is set.
     */
    public static List<String> heldMessages(boolean take) {
        synchronized (messages) {
            List<String> copy = new ArrayList<>(messages);
            if (take) {
                messages.clear();
            }
            return copy;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        alive = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String content = intent == null ? null : intent.getStringExtra("content");
        if (content != null) {
            synchronized (messages) {
                messages.add(content);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        alive = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

package com.tencent.android.tpush.service;

import android.content.Context;
import android.content.Intent;

import com.tencent.android.tpush.logging.TLogger;

/**
 * Starts the app's push service.
 */
public class ServiceStarter {

    public static void startService(Context context) {
        try {
            context.startService(new Intent(context, PushService.class));
        } catch (Throwable error) {
            // Android refuses to start a service while the app is in the background.
            TLogger.w("ServiceStarter", "startService error", error);
        }
    }
}

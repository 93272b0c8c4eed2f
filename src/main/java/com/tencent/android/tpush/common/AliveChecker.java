package com.tencent.android.tpush.common;

import android.content.Context;

import com.tencent.android.tpush.logging.TLogger;
import com.tencent.android.tpush.service.PushService;
import com.tencent.android.tpush.service.ServiceStarter;

/**
 * Checks that the push service is alive.
 */
public class AliveChecker {

    /**
     * Starts the push service when it is not alive and restart is set.
     */
    public static void check(Context context, boolean restart) {
        if (!PushService.isAlive() && restart) {
            TLogger.i("AliveChecker", "push service not alive, starting it");
            ServiceStarter.startService(context);
        }
    }
}

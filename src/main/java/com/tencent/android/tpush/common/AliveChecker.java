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
     * Returns whether the push service is alive, and starts it when it is not and restart is set.
     */
    public static boolean check(Context context, boolean restart) {
        boolean alive = PushService.isAlive();
        if (!alive && restart) {
            TLogger.i("AliveChecker", "push service not alive, starting it");
            ServiceStarter.startService(context);
        }
        return alive;
    }
}

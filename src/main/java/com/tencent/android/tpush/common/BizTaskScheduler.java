/*
 * Keeps the push service alive and its messages flowing by running a recurring check from three
 * triggers: a self-rescheduling tick on a main-looper Handler, a throttled internal broadcast sent
 * through notifyEvent, and a ForegroundMonitor callback when the app returns to the foreground.
 * The tick and broadcast paths hand the work to CommonWorkingThread, where doCheck runs
 * AliveChecker, dispatches messages and may restart the service. Volatile timestamps and the
 * recovery counter are shared across these threads and decide when a restart is allowed. Nothing
 * runs until start; stop unregisters both listeners, drops the queued tick and zeroes that state.
 */
package com.tencent.android.tpush.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.tencent.android.tpush.logging.TLogger;
import com.tencent.android.tpush.message.MessageDispatcher;
import com.tencent.android.tpush.service.ServiceStarter;
import com.tencent.tpns.baseapi.base.util.CommonWorkingThread;
import com.tencent.tpns.baseapi.base.util.TTask;
import com.tencent.tpns.dataacquisition.DeviceInfos;

import java.util.concurrent.atomic.AtomicInteger;

public class BizTaskScheduler {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile BizTaskScheduler instance;

    private final Context appContext;
    private final Handler tickHandler;

    /**
     * Read on the main thread, the worker thread and in callbacks; each path returns early while
     * it is false, and start and stop use it to stay idempotent.
     */
    private volatile boolean running = false;
    /**
     * Time of the last AliveChecker call, used to run it at most once per ALIVE_TIMEOUT_MS.
     */
    private volatile long lastCheckTime = 0L;

    /**
     * Time of the last broadcast that got past the 30-second throttle.
     */
    private volatile long lastEventTime = 0L;
    /**
     * Time of the most recent internal broadcast, throttled or not; zero means none since start,
     * which keeps checkAndRecoverService from restarting anything.
     */
    private volatile long lastBizEventTime = 0L;

    private ForegroundMonitor.ForegroundHandle observerHandle;

    private static final long NORMAL_INTERVAL_MS = 2 * 60 * 1000L;
    /**
     * 270000 ms between ticks while the screen is off, against 120000 ms while it is on.
     */
    private static final long SCREEN_OFF_INTERVAL_BASE_MS = 4 * 60 * 1000L + 30 * 1000L;
    private static final long INITIAL_DELAY_MS = 60 * 1000L;
    private static final long EVENT_INTERVAL_MIN_MS = 30 * 1000L;
    private static final long ALIVE_TIMEOUT_MS = 5 * 60 * 1000L;
    private static final long RESET_WINDOW_MS = 5 * 60 * 1000L;
    private static final long FOREGROUND_KA_COOLDOWN_MS = 10 * 1000L;

    private static final int MSG_TICK = 1001;
    private static final String ACTION_INTERNAL_EVENT = "com.tencent.tpns.action.BIZ_TASK_EVENT";

    /**
     * Together with recoverAttempts this records how many restarts were tried since the last reset
     * and when the last one happened.
     */
    private volatile long lastRecoverTime = 0L;
    private final AtomicInteger recoverAttempts = new AtomicInteger(0);

    private BizTaskScheduler(Context context) {
        appContext = context.getApplicationContext();
        // Ticks arrive on the main looper but only hand off work; the check itself runs on the
        // worker thread. A tick that finds running false returns without rescheduling, which ends
        // the chain after stop.
        tickHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == MSG_TICK) {
                        if (!running) {
                            return;
                        }
                        CommonWorkingThread.getInstance().execute(new TTask() {
                            @Override
                            public void TRun() {
                                doCheckAndReschedule();
                            }
                        });
                    }
                } catch (Throwable error) {
                    TLogger.e("BizTaskScheduler", "handleMessage error", error);
                    // If posting the task fails, scheduling the next tick here keeps the periodic
                    // chain from dying.
                    scheduleNext();
                }
            }
        };
    }

    /**
     * Returns null when context is null or construction throws, so callers must check the result.
     */
    public static BizTaskScheduler getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            synchronized (BizTaskScheduler.class) {
                if (instance == null) {
                    try {
                        instance = new BizTaskScheduler(context);
                    } catch (Throwable error) {
                        TLogger.e("BizTaskScheduler", "getInstance error", error);
                        return null;
                    }
                }
            }
        }
        return instance;
    }

    public void start() {
        try {
            if (running) {
                return;
            }
            // Set before anything is registered so a second start returns early; the first tick
            // then waits 60 s.
            running = true;
            TLogger.i("BizTaskScheduler", "start, initial delay " + INITIAL_DELAY_MS + "ms");
            registerEventReceiver();
            ForegroundMonitor.init(appContext);
            registerForegroundObserver();
            scheduleTick(INITIAL_DELAY_MS);
        } catch (Throwable error) {
            TLogger.e("BizTaskScheduler", "start error", error);
        }
    }

    public void stop() {
        try {
            if (!running) {
                return;
            }
            running = false;
            if (receiverRegistered) {
                try {
                    appContext.unregisterReceiver(eventReceiver);
                } catch (Throwable ignored) {
                }
                receiverRegistered = false;
            }
            if (observerHandle != null) {
                ForegroundMonitor.unregister(observerHandle);
                observerHandle = null;
            }
            // Only a queued tick is cancelled; a check already handed to the worker thread still
            // runs and returns early because running is now false.
            tickHandler.removeMessages(MSG_TICK);
            // Clearing these means the next start has no recovery history and needs a fresh
            // broadcast before recovery can fire.
            lastCheckTime = 0L;
            lastEventTime = 0L;
            lastBizEventTime = 0L;
            lastRecoverTime = 0L;
            recoverAttempts.set(0);
            TLogger.i("BizTaskScheduler", "stopped");
        } catch (Throwable error) {
            TLogger.e("BizTaskScheduler", "stop error", error);
        }
    }

    /**
     * Static, so any component can trigger a check without holding the instance; it has effect
     * only once start has registered the receiver.
     */
    public static void notifyEvent(Context context) {
        if (context == null) {
            return;
        }
        try {
            Intent intent = new Intent(ACTION_INTERNAL_EVENT);
            BroadcastAgent.sendBroadcast(context, intent);
        } catch (Throwable error) {
            TLogger.w("BizTaskScheduler", "notifyEvent error", error);
        }
    }

    private void scheduleTick(long delayMs) {
        try {
            // Removing any queued tick first keeps at most one MSG_TICK pending, so repeated
            // scheduling cannot multiply ticks.
            tickHandler.removeMessages(MSG_TICK);
            tickHandler.sendMessageDelayed(tickHandler.obtainMessage(MSG_TICK), delayMs);
        } catch (Throwable error) {
            TLogger.e("BizTaskScheduler", "scheduleTick error", error);
        }
    }

    /**
     * Lets stop and re-registration unregister only a receiver that was actually registered.
     */
    private boolean receiverRegistered = false;

    private void registerEventReceiver() {
        try {
            if (receiverRegistered) {
                try {
                    appContext.unregisterReceiver(eventReceiver);
                } catch (Throwable ignored) {
                }
            }
            IntentFilter filter = new IntentFilter(ACTION_INTERNAL_EVENT);
            // Registered as not exported, so broadcasts from other apps do not reach it.
            BroadcastAgent.registerReceiver(appContext, eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
            TLogger.d("BizTaskScheduler", "event receiver registered");
        } catch (Throwable error) {
            TLogger.w("BizTaskScheduler", "registerEventReceiver error", error);
        }
    }

    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (!ACTION_INTERNAL_EVENT.equals(action)) {
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                // Recorded before the throttle so even dropped events count as activity for the
                // recovery check.
                lastBizEventTime = now;
                // Example: last recovery at 1000 s and an event at 1400 s gives 400 s, over the
                // 300 s window, so the counter returns to 0 and three more attempts are allowed.
                if (recoverAttempts.get() > 0 && lastRecoverTime > 0L
                        && (now - lastRecoverTime) > RESET_WINDOW_MS) {
                    recoverAttempts.set(0);
                }
                // Throttle event-triggered checks
                if (now - lastEventTime < EVENT_INTERVAL_MIN_MS) {
                    // Example: events at 100 s and 120 s after boot; the first triggers a check,
                    // the second is dropped because 20 s is under 30 s.
                    return;
                }
                lastEventTime = now;
                TLogger.d("BizTaskScheduler", "received biz event, trigger doCheck");
                CommonWorkingThread.getInstance().execute(new TTask() {
                    @Override
                    public void TRun() {
                        doCheck();
                    }
                });
            } catch (Throwable error) {
                TLogger.w("BizTaskScheduler", "onReceive error", error);
            }
        }
    };

    private void registerForegroundObserver() {
        try {
            if (observerHandle != null) {
                ForegroundMonitor.unregister(observerHandle);
            }
            // The listener object itself is kept as the handle later passed to unregister.
            ForegroundMonitor.register(observerHandle = new ForegroundMonitor.ForegroundListener() {
                @Override
                public void onForeground(long backgroundDurationMs) {
                    try {
                        if (!running) {
                            return;
                        }
                        // Resets only when a broadcast has arrived since the last recovery and
                        // more than five minutes have passed since that recovery.
                        if (recoverAttempts.get() > 0 && lastRecoverTime > 0L
                                && lastBizEventTime > lastRecoverTime
                                && (SystemClock.elapsedRealtime() - lastRecoverTime) > RESET_WINDOW_MS) {
                            recoverAttempts.set(0);
                        }
                        // Background stays of 10 s or less do nothing; longer ones queue a service
                        // start with the 3 s delay passed to execute.
                        if (backgroundDurationMs > FOREGROUND_KA_COOLDOWN_MS) {
                            TLogger.d("BizTaskScheduler", "app foreground after " + backgroundDurationMs + "ms, schedule startService in 3s");
                            CommonWorkingThread.getInstance().execute(new TTask() {
                                @Override
                                public void TRun() {
                                    try {
                                        // Rechecked when the delayed task runs because the app may
                                        // have left the foreground during the 3 s wait.
                                        if (!running || !ForegroundMonitor.isForeground()) {
                                            TLogger.d("BizTaskScheduler", "skip startService: not foreground when task runs");
                                            return;
                                        }
                                        try {
                                            // A failure reading screen state is swallowed, so
                                            // startService still proceeds.
                                            if (!DeviceInfos.isScreenOn(appContext)) {
                                                TLogger.d("BizTaskScheduler", "skip startService: screen off when task runs");
                                                return;
                                            }
                                        } catch (Throwable ignored) {
                                        }
                                        ServiceStarter.startService(appContext);
                                    } catch (Throwable error) {
                                        TLogger.w("BizTaskScheduler", "startService on foreground error", error);
                                    }
                                }
                            }, 3 * 1000L);
                        }
                    } catch (Throwable error) {
                        TLogger.w("BizTaskScheduler", "onAppForeground error", error);
                    }
                }
            });
        } catch (Throwable error) {
            TLogger.w("BizTaskScheduler", "registerForegroundObserver error", error);
        }
    }

    private void doCheck() {
        try {
            if (!running) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // With lastCheckTime at zero, the first check runs AliveChecker once elapsedRealtime
            // exceeds five minutes; later runs are spaced at least five minutes apart, while
            // dispatch and recovery run on every check.
            if (now - lastCheckTime > ALIVE_TIMEOUT_MS) {
                lastCheckTime = now;
                AliveChecker.check(appContext, true);
            }
            MessageDispatcher.getInstance(appContext).dispatch(false);
            checkAndRecoverService(now);
            TLogger.d("BizTaskScheduler", "check done");
        } catch (Throwable error) {
            TLogger.e("BizTaskScheduler", "doCheck error", error);
        }
    }

    /**
     * Restarts the service only when broadcasts were seen and then stopped for over five minutes,
     * the app is in the foreground, the screen is on or unreadable, fewer than three attempts were
     * made, the backoff has elapsed and the network is available.
     */
    private void checkAndRecoverService(long now) {
        try {
            if (lastBizEventTime == 0L) {
                return;
            }
            if (now - lastBizEventTime <= ALIVE_TIMEOUT_MS) {
                return;
            }
            if (!ForegroundMonitor.isForeground()) {
                return;
            }
            try {
                if (!DeviceInfos.isScreenOn(appContext)) {
                    return;
                }
            } catch (Throwable ignored) {
            }
            int attempts = recoverAttempts.get();
            if (attempts >= 3) {
                return;
            }
            // Each further attempt waits one more timeout period
            long backoffMs = (attempts + 1) * ALIVE_TIMEOUT_MS;
            // With attempts at 0 the wait is 300 s since lastRecoverTime, which is zero at first
            // so this passes; at 1 it is 600 s, at 2 it is 900 s; at 3 recovery stops until the
            // receiver, the foreground callback or stop resets the counter.
            if (now - lastRecoverTime < backoffMs) {
                return;
            }
            if (!DeviceInfos.isNetworkAvailable(appContext)) {
                return;
            }
            // Time and count are updated before the start call, so a start that throws still
            // counts toward the cap.
            lastRecoverTime = now;
            recoverAttempts.incrementAndGet();
            TLogger.i("BizTaskScheduler", "service heartbeat timeout, recover attempt " + recoverAttempts.get());
            ServiceStarter.startService(appContext);
        } catch (Throwable error) {
            TLogger.w("BizTaskScheduler", "checkAndRecoverService error", error);
        }
    }

    /**
     * The finally block schedules the next tick even if doCheck throws; after stop a tick is still
     * queued here, and it ends the chain when it arrives.
     */
    private void doCheckAndReschedule() {
        try {
            doCheck();
        } finally {
            scheduleNext();
        }
    }

    /**
     * Screen state is read when scheduling, so a screen change only affects the interval after the
     * next tick.
     */
    private void scheduleNext() {
        try {
            boolean screenOn = true;
            try {
                screenOn = DeviceInfos.isScreenOn(appContext);
            } catch (Throwable error) {
                // Screen state unknown: use the normal interval
            }
            long delay = screenOn ? NORMAL_INTERVAL_MS : SCREEN_OFF_INTERVAL_BASE_MS;
            scheduleTick(delay);
        } catch (Throwable error) {
            TLogger.e("BizTaskScheduler", "scheduleNext scheduleTick error", error);
        }
    }
}

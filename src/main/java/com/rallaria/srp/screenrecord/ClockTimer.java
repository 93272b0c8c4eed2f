/*
 * Runs up to 32 repeating timers on one shared background HandlerThread, using each timer's slot
 * index as the message `what`. `schedule` takes the lowest free slot and posts that index, either
 * at once or after a delay. The handler finds the timer by index and calls its listener, then
 * posts again while the listener returns true. `cancel` marks the timer and frees its slot only
 * while the slot still holds that timer, also dropping pending messages for the index.
 * `ensureThread` creates the table, thread and handler on first use, and every change to `slots`
 * is made under the class lock.
 */
package com.rallaria.srp.screenrecord;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Simple timer scheduler using a dedicated HandlerThread so callbacks run off the main thread.
 */
public class ClockTimer extends TimedTask {
    /**
     * Bound to `clockThread`'s looper and created once; each message's `what` is a slot index.
     */
    public static Handler clockHandler;
    public static HandlerThread clockThread;
    /**
     * Set by `cancel` under the timer's own monitor; requeueing is stopped by clearing the slot,
     * not by this flag.
     */
    public volatile boolean cancelled;
    /**
     * A null entry is a free slot, and `ensureThread` sizes the table at 32, so a 33rd live timer
     * cannot be scheduled.
     */
    public static ClockTimer[] slots;

    public ClockTimer(int slot, long interval, TaskCallback listener) {
        super(slot, interval, listener);
    }

    /**
     * Frees the timer's slot only while the slot still holds this timer.
     */
    public static void cancel(ClockTimer timer) {
        if (timer == null) return;
        synchronized (timer) {
            timer.cancelled = true;
        }
        // An out-of-range index still leaves the timer marked cancelled, but no slot is touched.
        final int idx = timer.slot;
        if (idx < 0 || idx >= slots.length) return;
        synchronized (ClockTimer.class) {
            ClockTimer slot = slots[idx];
            if (slot == null) return;
            // Guards against a stale timer: if A was freed and slot 3 now holds B, cancelling A
            // must not free B or remove B's queued ticks.
            if (slot != timer) return;
            slots[idx] = null;
            // Removing messages with `what == idx` drops a tick already queued for this timer, so
            // the index does not fire for its next owner.
            clockHandler.removeMessages(idx);
        }
    }

    /**
     * Returns null when all slots are taken; `delay` and `interval` are milliseconds, as the
     * Handler send calls take. On an empty table, the first call takes slot 0 and posts `what` 0
     * after `delay`.
     */
    public static ClockTimer schedule(long interval, long delay, TaskCallback listener) {
        synchronized (ClockTimer.class) {
            ensureThread();
            // The scan stops at the first null, so the lowest free index is reused first.
            int empty = -1;
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == null) {
                    empty = i;
                    break;
                }
            }
            if (empty < 0) {
                return null;
            }
            ClockTimer t = new ClockTimer(empty, interval, listener);
            slots[empty] = t;
            // Without a handler the slot is still claimed, but no tick is queued.
            if (clockHandler != null) {
                if (delay > 0) {
                    clockHandler.sendEmptyMessageDelayed(empty, delay);
                } else {
                    clockHandler.sendEmptyMessage(empty);
                }
            }
            return t;
        }
    }

    /**
     * Each piece is created only when missing, so repeated calls reuse the same table, thread and
     * handler.
     */
    public static void ensureThread() {
        synchronized (ClockTimer.class) {
            if (slots == null) {
                slots = new ClockTimer[32];
            }
            if (clockThread == null) {
                clockThread = new HandlerThread("base.clock.service");
            }
            if (!clockThread.isAlive()) {
                clockThread.start();
            }
            // `getLooper` on a started HandlerThread waits until its looper is prepared, so the
            // handler is built on a live looper.
            if (clockThread.isAlive() && clockHandler == null) {
                clockHandler = new Handler(clockThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        final int idx = msg.what;
                        if (idx < 0 || idx >= slots.length) {
                            return;
                        }
                        ClockTimer t = slots[idx];
                        // A tick queued before its slot was freed finds null here and is dropped.
                        if (t == null) return;
                        if (t.listener == null) {
                            return;
                        }
                        // Runs on the clock thread. True requeues after intervalMs, or at once if
                        // it is 0 or less, while the timer still holds its slot: one cancelled
                        // during its callback may have lost the index to a newer timer. False
                        // frees the slot.
                        boolean keep = t.listener.handle(t);
                        if (keep) {
                            long interval = t.intervalMs;
                            synchronized (ClockTimer.class) {
                                if (clockHandler != null && slots[idx] == t) {
                                    if (interval > 0) {
                                        clockHandler.sendEmptyMessageDelayed(idx, interval);
                                    } else {
                                        clockHandler.sendEmptyMessage(idx);
                                    }
                                }
                            }
                        } else {
                            // Frees the slot through the same ownership check used for outside
                            // cancels.
                            cancel(t);
                        }
                    }
                };
            }
        }
    }
}

/*
 * Drives BizTaskScheduler under Robolectric as the push SDK's caller would, checking when it
 * ticks, when it starts PushService and how held messages get dispatched. setUp clears the static
 * singleton by reflection, creates and destroys PushService so the service counts as not running,
 * moves the clock ten minutes ahead, marks the process cached and only then calls getInstance.
 * Each test calls start, and tearDown calls stop. advance moves the main looper from one due task
 * to the next and drains every other looper between steps. startedServices drains and counts the
 * PushService start requests recorded since its last call.
 */
package com.tencent.android.tpush.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;

import com.tencent.android.tpush.message.MessageDispatcher;
import com.tencent.android.tpush.service.PushService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Plays the push SDK's caller: it starts the scheduler, sends business events and leaves the app. */
@RunWith(RobolectricTestRunner.class)
public class BizTaskSchedulerTest {
    /**
     * One minute in milliseconds, the unit of SystemClock.uptimeMillis and elapsedRealtime, which
     * the assertions compare against.
     */
    private static final long MINUTE = 60_000L;
    private Application app;
    private BizTaskScheduler scheduler;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static field makes getInstance build a new scheduler for this test's
        // Application instead of handing back an earlier one.
        Field instance = BizTaskScheduler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Created and destroyed, the service is not running, so the first tick finds it dead and
        // starts it, as the first test asserts.
        Robolectric.buildService(PushService.class).create().destroy();
        PushService.heldMessages(true);
        // A device that has been up for a while: the first check then runs the alive check.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // Every test starts in the background; tests that need a foreground state build an
        // Activity or set IMPORTANCE_FOREGROUND themselves.
        processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        scheduler = BizTaskScheduler.getInstance(app);
    }

    @After
    public void tearDown() {
        // After stop no task is left queued on the main looper (the first test asserts
        // Duration.ZERO), so no tick carries over into the next test.
        scheduler.stop();
    }

    /**
     * Runs the main looper for the given time one due task at a time, letting the worker finish
     * what each task hands it before the clock moves on.
     */
    private void advance(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        do {
            // getNextScheduledTaskTime returns Duration.ZERO when nothing is queued, which is why
            // 0 is read as "no task" below.
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            // Steps to the next due task, or to the end if nothing is queued or the task falls
            // later. Example: now 0, ms 60000, a task due at 60000 gives a step of 60000; a task
            // due at 120000 gives a step only to the end.
            long step = (next == 0 || next > end ? end : next) - SystemClock.uptimeMillis();
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            // Tasks the tick handed to worker loopers run here before the clock moves, and the
            // extra main idle after the loop runs whatever they posted back.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.idleMainLooper();
        } while (SystemClock.uptimeMillis() < end);
    }

    private long nextTickIn() {
        // Time from now to the next queued main-looper task. Example: task due at uptime 180000
        // and now 60000 gives 120000. With nothing queued the result is negative.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().minus(Duration.ofMillis(SystemClock.uptimeMillis())).toMillis();
    }

    private int startedServices() {
        int count = 0;
        // Each getNextStartedService call consumes one entry, so a later call counts only the
        // starts made since this one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(PushService.class.getName(), intent.getComponent().getClassName());
            count++;
        }
        return count;
    }

    private void keepServiceAlive() {
        // Created but never destroyed, the service stays running, so the alive check starts
        // nothing and every start the test sees comes from event recovery.
        Robolectric.buildService(PushService.class).create();
    }

    /** Robolectric reports the process as foreground unless told; the tests tell it what Android would. */
    private void processImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = importance;
        // Robolectric then reports a single process with this pid and the given importance.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    private ActivityController<Activity> foreground() {
        // setup drives create, start and resume, so the Activity is in the foreground when this
        // returns.
        return Robolectric.buildActivity(Activity.class).setup();
    }

    @Test
    public void ticksAfterAMinuteThenEveryTwoCheckingTheServiceAndDispatchingItsMessagesUntilStopped() {
        // The start command with a "content" extra leaves a "hello" message held, and destroy
        // leaves the service dead, so the first tick both starts the service and broadcasts the
        // message.
        Robolectric.buildService(PushService.class, new Intent().putExtra("content", "hello")).create().startCommand(0, 1).destroy();
        scheduler.start();
        assertEquals(MINUTE, nextTickIn());

        advance(MINUTE);
        assertEquals("the dead service is started", 1, startedServices());
        Intent message = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(MessageDispatcher.ACTION_PUSH_MESSAGE, message.getAction());
        assertEquals("hello", message.getStringExtra(MessageDispatcher.EXTRA_CONTENT));
        assertTrue(PushService.heldMessages(false).isEmpty());
        // After the first tick, with the screen on, the period becomes two minutes.
        assertEquals(2 * MINUTE, nextTickIn());

        scheduler.stop();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // An event after stop schedules nothing: an hour passes with no start.
        BizTaskScheduler.notifyEvent(app);
        advance(60 * MINUTE);
        assertEquals(0, startedServices());
    }

    @Test
    public void ticksEveryFourAndAHalfMinutesWithTheScreenOff() {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        scheduler.start();
        advance(MINUTE);
        // 4 × 60000 + 30000 = 270000 ms until the next tick once the screen is off.
        assertEquals(4 * MINUTE + MINUTE / 2, nextTickIn());
    }

    @Test
    public void recoversTheServiceFiveSilentMinutesAfterAnEventAtMostThreeTimesWithBackOff() {
        keepServiceAlive();
        scheduler.start();
        foreground();
        advance(10 * MINUTE);
        assertEquals("no recovery before any event", 0, startedServices());

        BizTaskScheduler.notifyEvent(app);
        long eventTime = SystemClock.elapsedRealtime();
        List<Long> recoveries = new ArrayList<>();
        // Steps tick by tick for an hour after the event and records, rounded to whole minutes,
        // each tick at which the service was started.
        while (SystemClock.elapsedRealtime() - eventTime < 60 * MINUTE) {
            advance(nextTickIn());
            if (startedServices() > 0) {
                recoveries.add(Math.round((SystemClock.elapsedRealtime() - eventTime) / (double) MINUTE));
            }
        }
        // Ticks fall 1, 3, 5... minutes after the event: the first past 5 silent minutes recovers,
        // the next ones wait 10, then 15 minutes after the last recovery, and then no more.
        assertEquals(List.of(7L, 17L, 33L), recoveries);

        // An event more than 5 minutes after the last recovery clears the count.
        BizTaskScheduler.notifyEvent(app);
        // Runs what notifyEvent posted without moving the clock, so the six minutes below are
        // counted from the event. The last recovery was at minute 33 and the loop ran past minute
        // 60, so the gap is well over five minutes.
        advance(0);
        advance(6 * MINUTE);
        assertEquals(1, startedServices());
    }

    @Test
    public void restartsTheServiceThreeSecondsAfterAReturnFromMoreThanTenSecondsAway() {
        scheduler.start();
        ActivityController<Activity> activity = foreground();

        activity.pause().stop();
        advance(5_000);
        activity.restart().resume();
        advance(3_000);
        // All of the advances in this test add up to 21.9 s, less than the one-minute first tick,
        // so any start seen here comes from the return.
        assertEquals("a short trip restarts nothing", 0, startedServices());

        activity.pause().stop();
        advance(11_000);
        activity.restart().resume();
        advance(2_900);
        // Away for 11 s, past the 10 s limit: nothing at 2.9 s after the return, exactly one start
        // at 3.0 s.
        assertEquals(0, startedServices());
        advance(100);
        assertEquals(1, startedServices());
    }

    @Test
    public void countsAnActivityAlreadyInTheForegroundWhenStarted() {
        ActivityController<Activity> activity = foreground();
        processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // The Activity is resumed and the process marked foreground before start, so the scheduler
        // has to count it from the start for the later stop to count as leaving.
        scheduler.start();
        activity.pause().stop();
        advance(15_000);
        activity.restart().resume();
        advance(3_000);
        assertEquals(1, startedServices());
    }

    @Test
    public void countsTheActivityOnceWhenStartedInItsOnCreate() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create();
        // Start runs while the Activity is only created, as if called from its onCreate. Counting
        // it twice would leave isForeground true after the stop below.
        processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        scheduler.start();
        activity.start().resume();
        assertTrue(ForegroundMonitor.isForeground());
        activity.pause().stop();
        assertFalse(ForegroundMonitor.isForeground());
        advance(15_000);
        activity.restart().resume();
        advance(2_900);
        assertEquals(0, startedServices());
        advance(100);
        assertEquals(1, startedServices());
    }
}

/*
 * Hosts a full-screen floating container view in one of two ways: by adding it to a window
 * manager, or by showing it inside a ToastWindow through reflection. init picks the current
 * activity's window manager when there is one, with the system service as the fallback. It then
 * reads the real display size and builds the layout params. showTask runs the onCreate hook once
 * and onStart on each first show, then attaches the container; hideTask and removeContainer run
 * the stop and destroy hooks and set destroyed. Each hook must set lifecycleCalled, which
 * checkSuperCalled verifies, so overrides must call super or set the flag.
 */
package com.rallaria.srp.screenrecord;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.reflect.Field;

public class FloatViewController implements KeyEvent.Callback, FloatViewContainer.ContainerCallback {
    /**
     * Root view of the panel; init points its host back at this controller so container callbacks
     * reach it.
     */
    public FloatViewContainer containerView;
    /**
     * Whether the panel is attached through the current activity's window manager.
     */
    public boolean usingActivityWindow;
    /**
     * Turned on in init only when no activity window manager was found and ResUtil.isMiuiRom
     * reports true; it selects the toast branches of showTask, hideTask and getWindowParams.
     */
    public boolean useMiToast = false;
    /**
     * True once showTask has displayed the container; while it stays true, later shows only make
     * the view visible again.
     */
    public boolean shown;
    public ToastWindow toast;
    public WindowManager windowManager;
    public Context context;
    public final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    public DisplayMetrics metrics;
    /**
     * Display size in pixels, ordered by updateSize to match the current orientation.
     */
    public int width, height;
    /**
     * Whether the container is currently added to windowManager; removeContainer only calls
     * removeViewImmediate when this is set.
     */
    public boolean added;
    public Handler handler;
    /**
     * Set by a successful removeContainer or a toast hide; after that, removal and refreshWindow
     * do nothing and the window branch of showTask no longer adds the view.
     */
    public boolean destroyed;
    /**
     * Guards onCreateTask so the onCreate hook runs at most once per controller.
     */
    public boolean created;
    public volatile boolean ready;

    public final void init(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        containerView = new FloatViewContainer(context);
        containerView.host = this;

        // An activity window manager makes the panel a TYPE_APPLICATION window below; with the
        // system service fallback it becomes TYPE_TOAST instead.
        windowManager = AppContext.currentActivity.getWindowManager();
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        } else {
            usingActivityWindow = true;
        }

        metrics = new DisplayMetrics();
        // Real metrics include the system bar areas, so width and height cover the whole physical
        // display.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        // A null configuration makes updateSize read the current activity's configuration.
        updateSize(null);

        if (!usingActivityWindow) {
            useMiToast = ResUtil.isMiuiRom(context);
        }
        if (useMiToast) {
            LogUtil.i("PSR FloatPanel", "initMiExToast");
            toast = new ToastWindow(context);
            // Zero means showTask posts no automatic hide for this toast.
            toast.duration = 0;
        } else {
            LogUtil.i("PSR FloatPanel", "initFloatViewContainer is called!");
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.format = PixelFormat.RGBA_8888;
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.type = usingActivityWindow ? WindowManager.LayoutParams.TYPE_APPLICATION
                    : WindowManager.LayoutParams.TYPE_TOAST;
            if (usingActivityWindow) {
                Activity activity = AppContext.currentActivity;
                ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
                int systemUiVisibility = activity.getWindow().getDecorView()
                        .getSystemUiVisibility();
                LogUtil.i("PSR FloatPanelUtil", "systemUiVisibility:" + systemUiVisibility);
                // A result of -1 switches to the immersive full-screen flag set below.
                systemUiVisibility = ResUtil.getUiVisibility(decorView, systemUiVisibility);
                LogUtil.i("PSR FloatPanel", "systemUiVisibility:" + systemUiVisibility);
                if (systemUiVisibility == -1) {
                    systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View
                            .SYSTEM_UI_FLAG_LAYOUT_STABLE | View
                            .SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View
                            .SYSTEM_UI_FLAG_HIDE_NAVIGATION | View
                            .SYSTEM_UI_FLAG_FULLSCREEN;
                    LogUtil.i("PSR FloatPanel", "systemUiVisibility original:" + systemUiVisibility);
                }
                layoutParams.systemUiVisibility = systemUiVisibility;
            }
            // FLAG_NOT_FOCUSABLE is not set here, so the panel starts out focusable until
            // unfocusWindow is called.
            layoutParams.flags = usingActivityWindow ? WindowManager.LayoutParams
                    .FLAG_FULLSCREEN : WindowManager.LayoutParams
                    .FLAG_LAYOUT_IN_SCREEN;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * When it equals FOCUSABLE, a show of a panel that is already added refocuses it 500 ms later;
     * RefreshPanelTask resets it to -1.
     */
    public int pendingState = -1;

    /**
     * The base hooks only set lifecycleCalled. An override must do the same or call super, or the
     * matching task throws from checkSuperCalled.
     */
    public void onCreate() {
        lifecycleCalled = true;
    }

    public void onStart() {
        lifecycleCalled = true;
    }

    public void onStop() {
        lifecycleCalled = true;
    }

    public void onDestroy() {
        lifecycleCalled = true;
    }

    /**
     * created is set only after the check passes, so if the check throws, the next show retries
     * onCreate.
     */
    public Runnable onCreateTask = new Runnable() {
        @Override
        public void run() {
            if (created) {
                return;
            }
            lifecycleCalled = false;
            onCreate();
            checkSuperCalled(FloatViewController.this, "onCreate()");
            created = true;
        }
    };
    public Runnable onStartTask = new Runnable() {
        @Override
        public void run() {
            lifecycleCalled = false;
            onStart();
            checkSuperCalled(FloatViewController.this, "onStart()");
        }
    };
    public Runnable onStopTask = new Runnable() {
        @Override
        public void run() {
            lifecycleCalled = false;
            onStop();
            checkSuperCalled(FloatViewController.this, "onStop()");
        }
    };
    public Runnable onDestroyTask = new Runnable() {
        @Override
        public void run() {
            lifecycleCalled = false;
            onDestroy();
            checkSuperCalled(FloatViewController.this, "onDestroy()");
        }
    };

    /**
     * Both branches return early with a plain visibility change when already shown; otherwise they
     * run the hooks first and then attach the container.
     */
    public Runnable showTask = new Runnable() {
        @Override
        public void run() {

            if (useMiToast) {
                if (containerView == null) {
                    return;
                }

                if (shown) {
                    containerView.setVisibility(View.VISIBLE);
                    return;
                }

                if (!created) {
                    // runOnMain runs the hooks inline on the main thread, so they finish before
                    // the container is attached below; from other threads they are only posted.
                    runOnMain(onCreateTask);
                }
                runOnMain(onStartTask);

                if (toast == null) {
                    return;
                }
                // Toast branch: the container becomes the toast's view, then the ToastWindow's
                // reflected handles are used to show it.
                toast.toast.setView(containerView);
                ToastWindow window = toast;
                // window.shown keeps the same toast from being shown twice; a reflection failure
                // is printed, and the toast is still marked shown.
                if (!window.shown) {
                    try {
                        Toast innerToast = window.toast;
                        innerToast.setView(innerToast.getView());
                        // hand the view to the toast's internal TN object by reflection
                        Field nextViewField = window.toastTn.getClass().getDeclaredField("mNextView");
                        nextViewField.setAccessible(true);
                        nextViewField.set(window.toastTn, window.toast.getView());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        window.showMethod.invoke(window.toastTn);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    window.shown = true;
                    int duration = window.duration;
                    if (duration > 0) {
                        // The duration is in seconds; for example, 3 posts the toast's hideTask
                        // after 3000 ms.
                        window.handler.postDelayed(window.hideTask, duration * 1000);
                    }
                }
                shown = true;
                containerView.setVisibility(View.VISIBLE);
            } else {
                if (containerView == null) {
                    return;
                }

                if (shown) {
                    containerView.setVisibility(View.VISIBLE);
                    return;
                }

                if (!created) {
                    runOnMain(onCreateTask);
                }
                runOnMain(onStartTask);
                // A destroyed controller is not added again, and removeContainer returns at once
                // because destroyed is already set.
                if (destroyed) {
                    removeContainer();
                } else {
                    if (!added) {
                        WindowManager.LayoutParams lp = getWindowParams();
                        // If addView throws, the finally still makes the view visible, but shown
                        // and added stay false, so a later show tries to add it again.
                        try {
                            windowManager.addView(containerView, lp);
                            shown = true;
                            added = true;
                        } finally {
                            containerView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        shown = true;
                        // Added but not shown: a pending FOCUSABLE request is applied 500 ms later
                        // by RefreshPanelTask.
                        if (pendingState == FOCUSABLE) {
                            RefreshPanelTask delegation = new RefreshPanelTask(FloatViewController.this);
                            handler.postDelayed(delegation, 500);
                        }
                    }
                    containerView.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    public Runnable hideTask = new Runnable() {
        @Override
        public void run() {

            // The toast branch runs only onDestroyTask and sets destroyed itself; the window
            // branch goes through removeContainer, which runs both the stop and destroy hooks.
            if (useMiToast) {
                if (containerView == null || destroyed) {
                    return;
                }

                runOnMain(onDestroyTask);
                if (toast == null) {
                    return;
                }
                toast.hideToast();
                destroyed = true;
                shown = false;
            } else {
                removeContainer();
            }
        }
    };

    /**
     * Null tasks are ignored. On the main thread the task runs before runOnMain returns; from any
     * other thread it is posted to the main-looper handler and runs later.
     */
    public void runOnMain(Runnable task) {

        if (task == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    /**
     * Returns 1 when FLAG_NOT_FOCUSABLE is clear and 0 when it is set; -1 cannot happen here
     * because layoutParams is a final field with an initializer.
     */
    public final int isFocusable() {
        if (layoutParams == null) {
            return -1;
        }
        return (layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE ? 1 : 0;
    }

    public volatile boolean lifecycleCalled;
    static final int FOCUSABLE = 1;

    /**
     * Only edits layoutParams; refreshWindow must follow for the window manager to apply the
     * change.
     */
    public void focusWindow() {
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        LogUtil.i("PSR FloatPanel", this.getClass().getSimpleName() + " focusWindow is called! ");
    }

    public void unfocusWindow() {
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        LogUtil.i("PSR FloatPanel", this.getClass().getSimpleName() + " unFocusWindow is called! ");
    }

    public static void checkSuperCalled(FloatViewController controller, String methodName) {
        if (!controller.lifecycleCalled) {
            throw new RuntimeException("FloatPanel "
                    + controller.getClass().getName()
                    + " did not call through to super." + methodName);
        }
    }

    /**
     * Pushes the current layoutParams to the window manager, but only when the container is added
     * and not destroyed; an IllegalArgumentException from the update is logged, not thrown.
     */
    public final void refreshWindow() {
        WindowManager.LayoutParams lp = layoutParams;
        if (lp == null || destroyed || !added) {
            return;
        }
        try {
            windowManager.updateViewLayout(containerView, lp);
            LogUtil.i("PSR FloatPanel", "refreshWindowAttributes is called! isfocusable:" + isFocusable());
        } catch (IllegalArgumentException e) {
            LogUtil.e("PSR FloatPanel", "refreshWindowAttributes" +
                    " fail because: " + e.getMessage());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is tracked on key down, so onKeyUp hides the panel only for a complete
        // press that was not canceled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.startTracking();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
                && !event.isCanceled()) {
            runOnMain(hideTask);

            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return false;
    }

    public boolean onTouch(MotionEvent event) {
        return false;
    }

    /**
     * In toast mode the ToastWindow's params are used in place of layoutParams.
     */
    public final WindowManager.LayoutParams getWindowParams() {
        if (useMiToast) {
            return toast.toastParams;
        }
        return layoutParams;
    }

    /**
     * Repeat calls after a successful removal do nothing. The finally block always runs the
     * stop and destroy hooks and clears shown and added, even if removal threw. In that case
     * destroyed stays false.
     */
    public final void removeContainer() {
        if (containerView == null || destroyed) {
            return;
        }

        try {
            if (added) {
                // removeViewImmediate detaches synchronously, so the view is gone before the hooks
                // in finally run.
                windowManager.removeViewImmediate(containerView);
            }
            destroyed = true;
        } catch (Exception ex) {
            LogUtil.w("PSR FloatPanel", ex.getMessage(), ex);
        } finally {
            onStopTask.run();
            onDestroyTask.run();
            shown = false;
            added = false;
        }
    }

    /**
     * Orders the real display size by orientation: landscape puts the longer side in width and
     * portrait puts it in height. For example, 1080x2340 metrics in landscape give width 2340 and
     * height 1080. Any other orientation keeps the raw metrics. With no configuration and no
     * current activity, it logs and leaves width and height unchanged.
     */
    public void updateSize(Configuration configuration) {

        if (configuration == null) {
            Activity activity = (AppContext.currentActivity);
            if (activity == null) {
                LogUtil.e("PSR FloatPanel", "please invoke ScreenRecordAssistant#initScreenRecord first");
                return;
            }

            configuration = activity.getResources().getConfiguration();
        }

        switch (configuration.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                width = Math.max(metrics.widthPixels, metrics.heightPixels);
                height = Math.min(metrics.widthPixels, metrics.heightPixels);
                break;
            }
            case Configuration.ORIENTATION_PORTRAIT: {
                width = Math.min(metrics.widthPixels, metrics.heightPixels);
                height = Math.max(metrics.widthPixels, metrics.heightPixels);
                break;
            }
            default: {
                width = metrics.widthPixels;
                height = metrics.heightPixels;
            }
        }
    }


    /**
     * init runs inside the constructor, before any subclass field initializers or constructor
     * bodies, so subclass state is not yet assigned while init runs.
     */
    public FloatViewController(Context context) {

        init(context);
    }
}

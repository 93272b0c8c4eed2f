/*
 * Process-wide singleton that owns the movable float panel and the expand dialog, and drives their
 * showing, hiding and state changes. getInstance creates the instance lazily with double-checked
 * locking. createPanel builds a panel with a PanelCallback and the static recorder protocol.
 * startRecording and setPanelPosition show that panel, set its state and queue a PanelEncodeTask
 * on the main thread. stopRecording tears down the panel, or the dialog when there is no panel.
 */
package com.rallaria.srp.screenrecord;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class ScreenRecordManager {

    /**
     * Volatile, so the unlocked first check in getInstance sees a fully constructed instance.
     */
    public static volatile ScreenRecordManager instance = null;

    /**
     * Handed to each new panel and expand dialog when they are created.
     */
    public static volatile IRecorderProtocol protocol;

    /**
     * Set back to true by stopRecording only when there is no panel; each new expand dialog is
     * given its value.
     */
    public boolean idle = true;

    public ExpandDialog overlayPanel = null;

    public MovableFloatPanel panel;
    public ConsoleView overlayView = null;

    public boolean paused = false;
    public boolean isPositionLocked = false;
    // Whether the game UI is shown, as the expand dialog's UI toggle last set it.
    public boolean uiVisible = true;

    public final boolean createPanel(Context context) {

        // Keeps an existing panel that is not destroyed and returns false. It also returns false,
        // creating nothing, when context is null.
        if ((panel != null && !panel.destroyed) || context == null) return false;

        panel = new MovableFloatPanel(context, new PanelCallback(this, context));
        panel.recorderProtocol = protocol;

        return true;
    }

    public ScreenRecordManager() {
        new Handler(Looper.getMainLooper());
    }

    public static ScreenRecordManager getInstance() {
        if (null == instance) {
            synchronized (ScreenRecordManager.class) {
                if (null == instance) {
                    instance = new ScreenRecordManager();
                }
            }
        }
        return instance;
    }

    public void showOverlay(final Context context) {

        if (overlayView == null) {
            // overlayView is assigned before the window manager is looked up, so only the first
            // call builds the overlay and later calls return at once.
            final ConsoleView finalOverlay = overlayView = new ConsoleView(context);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager
                    .LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.RGBA_8888);
            lp.gravity = Gravity.CENTER;
            lp.x = 0;
            lp.y = 0;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;

            finalOverlay.windowManager = AppContext.currentActivity.getWindowManager();
            if (finalOverlay.windowManager == null) {
                finalOverlay.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            }
            if (finalOverlay.windowManager != null) {
                finalOverlay.windowManager.addView(finalOverlay, lp);
            }
        }
    }

    /**
     * context must be non-null unless a live panel already exists; otherwise panel stays null and
     * the next line throws.
     */
    public void startRecording(Context context) {
        createPanel(context);

        panel.runOnMain(panel.showTask);
        // Follows the same show, set-state and queue-PanelEncodeTask sequence as setPanelPosition,
        // but with RECORDING instead of INIT.
        panel.state = MovableFloatPanel.PanelState.RECORDING;

        AppContext.runOnMainThread(new PanelEncodeTask(panel));
    }

    public boolean stopRecording() {

        // With a panel, only the panel is hidden and dropped, and true is returned; idle and the
        // dialog are left unchanged. Without one, idle becomes true and the dialog, if any, is
        // hidden and dropped.
        if (panel != null) {
            panel.runOnMain(panel.hideTask);
            panel = null;
            return true;
        }

        idle = true;
        if (overlayPanel != null) {
            overlayPanel.runOnMain(overlayPanel.hideTask);
            overlayPanel = null;
            return true;
        }
        return false;
    }

    public void showPanel(Context context, boolean autoRecord) {
        // Ratios of -1 make setPanelPosition skip the position update.
        setPanelPosition(context, autoRecord, -1f, -1f);
    }

    public void setPanelPosition(Context context, boolean autoRecord, float xRatio, float yRatio) {

        if (panel == null || panel.destroyed) {
            createPanel(context);
        }
        MovableFloatPanel clickMenu = panel;

        // A true autoRecord toggles expanded, and a false one clears it. For example, expanded
        // true with autoRecord true ends false, while expanded false with autoRecord true ends
        // true.
        if (autoRecord && clickMenu.expanded) {
            clickMenu.expanded = false;
        } else {
            clickMenu.expanded = autoRecord;
        }

        clickMenu.runOnMain(clickMenu.showTask);

        clickMenu.state = MovableFloatPanel.PanelState.INIT;

        AppContext.runOnMainThread(new PanelEncodeTask(clickMenu));

        // Both ratios must be non-negative to move the panel. Afterwards, a GONE container is
        // restored through restoreVisibility. Otherwise it is made visible when both ratios are at
        // most 1 and invisible when either exceeds 1; for example, (0.5, 1.2) makes it invisible.
        if (xRatio >= 0f && yRatio >= 0f) {
            try {
                // On the main thread the position update runs inline, before the visibility checks
                // below.
                clickMenu.runOnMain(new PositionUpdateTask(clickMenu, xRatio, yRatio));
                if (clickMenu.containerView.getVisibility() == View.GONE) {
                    LogUtil.i("MovableClickFloatPanel", "visible is gone!");
                    clickMenu.restoreVisibility();
                } else if (!(xRatio < 0f) && !(yRatio < 0f) && !(xRatio > 1f) && !(yRatio > 1f)) {
                    clickMenu.containerView.setVisibility(View.VISIBLE);
                } else {
                    clickMenu.containerView.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                LogUtil.e("MovableClickFloatPanel[setPosition]", e.getMessage(), e);
            }
        }

    }

    /**
     * Callback handed to the panel; keeps the manager and the context the panel was created with.
     */
    public static class PanelCallback implements RecordClickListener.RecordCallback2 {
        public final ScreenRecordManager manager;
        public final Context context;

        public PanelCallback(ScreenRecordManager manager, Context context) {
            this.manager = manager;
            this.context = context;
        }
    }
}

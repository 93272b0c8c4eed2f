/*
 * Click handler for the floating record panel. Each click disables the clicked view for 500 ms.
 * Only the view with id record_layout acts, and what it does depends on the panel's state. The
 * listener also holds the panel's indicator views, timers and animator, with helpers to stop the
 * icon animation, toggle the red dot and hint, and cancel the timer session.
 */
package com.rallaria.srp.screenrecord;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallaria.pandora.srp.ui.component.ProgressWheel;
import com.rallaria.pandora.srp.ui.component.RoundProgressView;
import com.rallaria.pandora.srp.util.RecordControllerActivity;

public class RecordClickListener implements View.OnClickListener {

    public Context context;
    public MovableFloatPanel panel;
    public RecordCallback2 callback;
    public long lastTapTime = 0;
    public ImageView redDot;
    public TextView hintText;
    public RoundProgressView roundProgress;

    public boolean paused = false;
    public String label;
    public boolean active = false;
    public ClockTimer session;
    public ClockTimer pendingSession;
    public ImageView icon;
    public RelativeLayout rootLayout;
    public ProgressWheel progressWheel;
    public volatile boolean busy = false;
    public int pendingCount = 0;
    public long recordStartTime;

    public ObjectAnimator animator;

    /**
     * Zeroing the repeat count before cancel and end lets the animation finish without further
     * repeats; the icon's alpha is then forced to 1 in case the animation left it faded.
     */
    public final void stopAnimation() {
        if (animator != null) {
            animator.setRepeatCount(0);
            animator.cancel();
            animator.end();
            icon.setAlpha(1f);
        }
    }

    public long pauseStartTime = -1L;

    /**
     * A drawable id of 0 means no left drawable, so the dot is cleared when visible is false.
     */
    public final void setRedDotVisible(boolean visible) {
        int res = 0;
        if (visible) {
            res = ResUtil.getDrawableId(context, "psr_reddot_bg");
        }
        hintText.setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0);
    }

    /**
     * Cancels the timer session when there is one; the field still refers to it afterwards.
     */
    public final void releaseSession() {
        if (session != null) {
            ClockTimer.cancel(session);
        }
    }

    public void setHintVisible(boolean visible) {
        if (hintText != null) {
            hintText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(final View v) {
        // Disabling the view for 500 ms drops repeated taps, so a quick double tap triggers at
        // most one state transition.
        v.setEnabled(false);
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setEnabled(true);
            }
        }, 500);

        // The id is looked up by name on each click; clicks on any other view get only the 500 ms
        // disable.
        final int layoutId = ResUtil.getViewId(context, "record_layout");
        if (v.getId() == layoutId) {
            // dispatch on the panel's current state
            switch (panel.state) {
                // INIT: stops recording, then shows the expand dialog. An existing dialog is
                // reused unless it was destroyed.
                case INIT: {
                    // With a panel present, stopRecording only hides and clears that panel,
                    // leaving any expand dialog in place to be reused below.
                    ScreenRecordManager.getInstance().stopRecording();

                    ScreenRecordManager manager = ScreenRecordManager.getInstance();
                    ExpandDialog dialog = manager.overlayPanel;
                    if (dialog != null && !dialog.destroyed) {
                        dialog.runOnMain(dialog.showTask);
                    } else {
                        (manager.overlayPanel = new ExpandDialog(context)).setIdle(manager.idle);
                        manager.overlayPanel.recorderProtocol = ScreenRecordManager.protocol;
                        ExpandDialog newDialog = manager.overlayPanel;
                        newDialog.runOnMain(newDialog.showTask);
                    }
                    break;
                }
                // RECORDING: cancels the timer and the icon animation, then leaves recording by
                // one of two routes, chosen by config flag 100023.
                case RECORDING: {
                    ClockTimer.cancel(session);

                    stopAnimation();

                    if (callback != null) {
                        // callback must be a PanelCallback; the cast throws for any other
                        // implementation.
                        ScreenRecordManager.PanelCallback panelCallback =
                                (ScreenRecordManager.PanelCallback) callback;
                        if (ConfigCache.getBoolean(100023, false)) {
                            RecordControllerActivity.launch(103, panelCallback.context);
                        } else {
                            ScreenRecordManager.protocol.stopRecord(14);
                        }
                        // The manager's current panel is moved to ENCODING, and a PanelEncodeTask
                        // for it is queued on the main thread.
                        MovableFloatPanel currentPanel = ScreenRecordManager.getInstance().panel;
                        if (currentPanel != null) {
                            currentPanel.state = MovableFloatPanel.PanelState.ENCODING;
                            AppContext.runOnMainThread(new PanelEncodeTask(currentPanel));
                        }
                    }
                    break;
                }
                // DONE reopens the panel with autoRecord false. Other states are ignored.
                case DONE: {
                    if (callback != null) {
                        ScreenRecordManager.PanelCallback panelCallback =
                                (ScreenRecordManager.PanelCallback) callback;
                        // showPanel creates a new panel first when the manager's panel is null or
                        // destroyed.
                        panelCallback.manager.showPanel(panelCallback.context, false);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public RecordClickListener(final MovableFloatPanel panel, final Context context,
                               RecordCallback2 callback) {
        this.context = context;
        this.panel = panel;
        this.callback = callback;
        RecordSettings.INSTANCE.getFreeRecordMinDuration(2000);
    }

    public interface RecordCallback2 {

    }
}

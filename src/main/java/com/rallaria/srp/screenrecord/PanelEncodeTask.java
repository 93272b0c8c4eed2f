/*
 * A Runnable posted to the main thread that matches the views to panel.state. It returns early
 * while the views are not inflated (icon still null). Each run first ends the previous timer
 * session and the blink animation, so repeated runs do not stack timers. Only the recording state
 * starts new ones.
 */
package com.rallaria.srp.screenrecord;

import android.view.View;

/**
 * Brings the collapsed button's views in line with the panel's state: idle or done, recording
 * (blinking icon, ring and elapsed time) or encoding (progress wheel).
 */
public class PanelEncodeTask implements Runnable {
    public final MovableFloatPanel panel;

    public PanelEncodeTask(MovableFloatPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        final RecordClickListener listener = panel.clickListener;
        if (listener.icon == null) {
            return;
        }
        listener.releaseSession();
        listener.stopAnimation();
        boolean recording = panel.state == MovableFloatPanel.PanelState.RECORDING;
        listener.icon.setImageResource(ResUtil.getDrawableId(listener.context,
                recording ? "psr_ic_recording" : "psr_ic_record"));
        listener.roundProgress.setVisibility(recording ? View.VISIBLE : View.GONE);
        listener.progressWheel.setVisibility(
                panel.state == MovableFloatPanel.PanelState.ENCODING ? View.VISIBLE : View.GONE);
        listener.setHintVisible(recording);
        if (!recording) {
            return;
        }
        // The elapsed clock restarts at zero on every run in the recording state.
        listener.recordStartTime = System.currentTimeMillis();
        listener.hintText.setText(TimeFormatUtil.formatTime(0, 2));
        listener.animator.start();
        // First tick after 1 s, then every 1 s. Seconds are computed on the timer's thread and
        // truncated (61.5 s shows 61); the text is set on the main thread.
        listener.session = ClockTimer.schedule(1000, 1000, new TaskCallback() {
            @Override
            public boolean handle(TimedTask task) {
                final int seconds = (int) ((System.currentTimeMillis() - listener.recordStartTime) / 1000);
                AppContext.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.hintText.setText(TimeFormatUtil.formatTime(seconds, 2));
                    }
                });
                return true;
            }
        });
    }
}

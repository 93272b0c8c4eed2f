/*
 * Puts a tip into the record panel's hint text and shows the hint, then after the given seconds
 * hides it again unless the panel is recording by then. Does nothing when the listener has no hint
 * view.
 */
package com.rallaria.srp.screenrecord;

/**
 * Shows a tip in the panel's hint for some seconds. A recording's timer keeps the hint shown.
 */
public class TipUpdateTask implements Runnable {
    public final MovableFloatPanel panel;
    public final String tip;
    public final int seconds;

    public TipUpdateTask(MovableFloatPanel panel, String tip, int seconds) {
        this.panel = panel;
        this.tip = tip;
        this.seconds = seconds;
    }

    @Override
    public void run() {
        final RecordClickListener listener = panel.clickListener;
        if (listener.hintText == null) {
            return;
        }
        listener.hintText.setText(tip);
        listener.setHintVisible(true);
        listener.hintText.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked only when the delay ends, so a recording started in the meantime keeps
                // the hint shown.
                if (panel.state != MovableFloatPanel.PanelState.RECORDING) {
                    listener.setHintVisible(false);
                }
            }
        }, seconds * 1000L);
    }
}

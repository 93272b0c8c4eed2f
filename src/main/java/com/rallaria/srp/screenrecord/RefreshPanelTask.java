/*
 * Deferred focus request: makes the panel focusable, pushes its params to the window manager, and
 * clears pendingState.
 */
package com.rallaria.srp.screenrecord;

public class RefreshPanelTask implements Runnable {
    public final FloatViewController panel;

    public RefreshPanelTask(FloatViewController panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.focusWindow();
        panel.refreshWindow();
        panel.pendingState = -1;
    }
}

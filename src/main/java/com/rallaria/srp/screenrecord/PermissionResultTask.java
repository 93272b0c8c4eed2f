package com.rallaria.srp.screenrecord;

/**
 * Runs after the permission dialog is shown and marks whether its request is pending.
 */
public final class PermissionResultTask implements Runnable {
    public final RuntimePermissionDialog dialog;
    public final boolean pending;

    public PermissionResultTask(RuntimePermissionDialog dialog, boolean pending) {
        this.dialog = dialog;
        this.pending = pending;
    }

    @Override
    public void run() {
        dialog.pendingRequest = pending;
    }
}

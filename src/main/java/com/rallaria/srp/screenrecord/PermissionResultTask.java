package com.rallaria.srp.screenrecord;

/**
 * Runs after the permission dialog is shown and marks whether its request is pending. A dialog
 * that answered at once is already gone and is dismissed, so it takes no later results; one that
 * was answered and dismissed during its show (a request made while another is pending) is hidden.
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
        if (dialog.destroyed) {
            dialog.dismiss(false);
        } else if (RuntimePermissionDialog.current != dialog) {
            dialog.dismiss(true);
        } else {
            dialog.pendingRequest = pending;
        }
    }
}

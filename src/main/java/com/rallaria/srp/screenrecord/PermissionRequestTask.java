package com.rallaria.srp.screenrecord;

import android.content.Context;

/**
 * Each run replaces RuntimePermissionDialog.current with a new dialog for this permission and
 * shows it.
 */
public final class PermissionRequestTask implements Runnable {

    public final Context context;

    public final StatusCallback callback;

    public final String permission;

    @Override
    public void run() {
        RuntimePermissionDialog.current = new RuntimePermissionDialog(context, callback,
                permission);
        RuntimePermissionDialog.current.runOnMain(RuntimePermissionDialog.current.showTask);
        // Queued after showTask, so from another thread it runs after the show.
        RuntimePermissionDialog.current.runOnMain(new PermissionResultTask(RuntimePermissionDialog
                .current, true));
    }

    public PermissionRequestTask(Context context, StatusCallback callback, String permission) {
        this.context = context;
        this.callback = callback;
        this.permission = permission;
    }
}

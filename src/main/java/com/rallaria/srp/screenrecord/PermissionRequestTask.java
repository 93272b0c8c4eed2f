/*
 * Creates a RuntimePermissionDialog for one permission, publishes it as the static current dialog,
 * shows it, and then queues a PermissionResultTask for it.
 */
package com.rallaria.srp.screenrecord;

import android.content.Context;

public final class PermissionRequestTask implements Runnable {

    public final Context context;

    public final StatusCallback callback;

    public final String permission;

    @Override
    public void run() {
        RuntimePermissionDialog.current = new RuntimePermissionDialog(context, callback,
                permission);
        // The show may answer and dismiss the dialog at once, which clears current.
        RuntimePermissionDialog dialog = RuntimePermissionDialog.current;
        dialog.runOnMain(dialog.showTask);
        // Queued after showTask, so it runs once the show, and any request that show makes, has
        // been handled.
        dialog.runOnMain(new PermissionResultTask(dialog, true));
    }

    public PermissionRequestTask(Context context, StatusCallback callback, String permission) {
        this.context = context;
        this.callback = callback;
        this.permission = permission;
    }
}

/*
 * Invisible floating panel that asks the current activity for one runtime permission. onCreate
 * reports the permission as granted and hides itself when it is already held; otherwise it fills
 * the container with an empty transparent layout. onStart, unless destroyed, requests the
 * permission on API 23 and later. When no request is made, it reports the permission as granted
 * and hides. The static current field holds the dialog in progress, and dismiss clears it.
 */
package com.rallaria.srp.screenrecord;

import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class RuntimePermissionDialog extends FloatViewController {
    /**
     * Shared counter, incremented before each request, so the first request code used is 2.
     */
    public static int permissionRequestCode = 1;

    public StatusCallback callback;
    public static RuntimePermissionDialog current;
    public Context dialogContext;
    public String permission;

    @Override
    public void onCreate() {
        lifecycleCalled = true;

        // When this runs on the main thread, the inline hide sets destroyed, so onStart later
        // skips its request.
        if (ResUtil.hasPermission(dialogContext, permission)) {

            if (callback != null) {
                callback.onStatus(permission, true);
            }
            runOnMain(hideTask);
            return;
        }
        LinearLayout layout = new LinearLayout(dialogContext);
        FrameLayout frameLayout = containerView;

        ViewGroup.LayoutParams params = layout.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                    .LayoutParams.MATCH_PARENT);
        }
        frameLayout.removeAllViews();
        frameLayout.addView(layout, params);
        containerView.setBackgroundResource(android.R.color.transparent);
    }

    @Override
    public void onStart() {
        lifecycleCalled = true;
        // Already answered and hidden by onCreate.
        if (destroyed) {
            return;
        }
        String[] permissions = null;
        // Below API 23, or when the permission is held by now, permissions stays null and the
        // permission is reported as granted instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !ResUtil.hasPermission
                (dialogContext, permission = this.permission)) {
            (permissions = new String[1])[0] = permission;
            permissionRequestCode++;
            AppContext.currentActivity.requestPermissions(permissions,
                    permissionRequestCode);
        }
        if (permissions == null) {

            if (callback != null) {
                callback.onStatus(permission, true);
            }
            runOnMain(hideTask);

        }

    }

    @Override
    public void onStop() {
        lifecycleCalled = true;
        LogUtil.i("PSR RuntimePermissionDialog", "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i("PSR RuntimePermissionDialog", "onDestroy");
    }

    /**
     * Set by PermissionResultTask once the dialog is shown and its request is out.
     */
    public boolean pendingRequest;

    /**
     * Hides the dialog when its request was pending, and lets later permission results pass.
     */
    public void dismiss(boolean pending) {
        if (pending) {
            runOnMain(hideTask);
        }
        if (current == this) {
            current = null;
        }
    }

    public RuntimePermissionDialog(Context context, StatusCallback callback, String permission) {
        super(context);
        dialogContext = context;
        this.callback = callback;
        this.permission = permission;
    }
}

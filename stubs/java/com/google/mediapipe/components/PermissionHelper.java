/*
 * Reports the camera permission; answers to permission requests are only logged.
 */
package com.google.mediapipe.components;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

/** Stand-in: camera permission checks. */
public class PermissionHelper {
    private static final String TAG = "PermissionHelper";

    public static boolean cameraPermissionsGranted(Activity context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "permission request " + requestCode + " answered");
    }
}

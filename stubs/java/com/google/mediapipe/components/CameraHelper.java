package com.google.mediapipe.components;

import android.graphics.SurfaceTexture;

/** Stand-in: the base of the camera helpers, which tell a listener when the camera has started. */
public abstract class CameraHelper {
    public enum CameraFacing {
        FRONT,
        BACK
    }

    public interface OnCameraStartedListener {
        void onCameraStarted(SurfaceTexture surfaceTexture);
    }

    protected OnCameraStartedListener onCameraStartedListener;

    public void setOnCameraStartedListener(OnCameraStartedListener listener) {
        onCameraStartedListener = listener;
    }
}

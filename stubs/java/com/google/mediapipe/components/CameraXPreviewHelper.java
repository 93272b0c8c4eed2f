package com.google.mediapipe.components;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Size;

import java.io.IOException;

/**
 * Stand-in for MediaPipe's camera helper, on the platform camera API instead of CameraX (which no
 * registry serves). It opens the camera of the asked facing at the supported preview size nearest
 * the target, previews into the given texture and then calls the started listener on the UI thread.
 * ShutDownCamera and CloseCamera are the project's own additions to the helper.
 */
@SuppressWarnings("deprecation")
public class CameraXPreviewHelper extends CameraHelper {
    private Camera camera;
    private Size frameSize;
    private boolean rotated;

    public void startCamera(Activity context, CameraFacing cameraFacing, SurfaceTexture surfaceTexture, Size targetSize) {
        int wanted = cameraFacing == CameraFacing.FRONT
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = -1;
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                id = i;
            }
        }
        if (id < 0) {
            throw new IllegalStateException("no " + cameraFacing + " camera");
        }
        camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
            if (best == null || distance(s, targetSize) < distance(best, targetSize)) {
                best = s;
            }
        }
        parameters.setPreviewSize(best.width, best.height);
        camera.setParameters(parameters);
        frameSize = new Size(best.width, best.height);
        rotated = info.orientation % 180 != 0;
        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            CloseCamera();
            throw new IllegalStateException("cannot preview into the texture", e);
        }
        camera.startPreview();
        if (onCameraStartedListener != null) {
            context.runOnUiThread(() -> onCameraStartedListener.onCameraStarted(surfaceTexture));
        }
    }

    private static int distance(Camera.Size s, Size target) {
        return Math.abs(s.width - target.getWidth()) + Math.abs(s.height - target.getHeight());
    }

    public Size getFrameSize() {
        return frameSize;
    }

    public boolean isCameraRotated() {
        return rotated;
    }

    /** Stops the preview and releases the camera; a second call does nothing. */
    public void CloseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Called when the fragment goes away: the camera is closed for good. */
    public void ShutDownCamera() {
        CloseCamera();
    }
}

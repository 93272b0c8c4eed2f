package com.google.mediapipe.glutil;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Stand-in for MediaPipe's EGL manager. The stand-in graphs render nothing, so no GL context is
 * made: the context is null and its native handle 0.
 */
public class EglManager {
    public EglManager(Object parentContext) {
    }

    public EGLContext getContext() {
        return null;
    }

    public long getNativeContext() {
        return 0;
    }

    public void release() {
    }
}

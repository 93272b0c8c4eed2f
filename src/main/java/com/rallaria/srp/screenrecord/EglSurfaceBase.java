/*
 * Wraps one EGL surface created from an EglCore's display and config, and binds it with that
 * core's context for drawing and swapping.
 */
package com.rallaria.srp.screenrecord;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL surface of an EglCore: offscreen (pbuffer) or on a window Surface.
 */
public class EglSurfaceBase {
    public EglCore eglCore;
    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public EglSurfaceBase(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    /**
     * Needs a core whose context creation succeeded, since the config comes from it; failures
     * throw rather than leave EGL_NO_SURFACE.
     */
    public void createPbufferSurface(int width, int height) {
        int[] attributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreatePbufferSurface(eglCore.display, eglCore.config, attributes, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreatePbufferSurface failed");
        }
    }

    public void createWindowSurface(Surface surface) {
        int[] attributes = {EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(eglCore.display, eglCore.config, surface, attributes, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed");
        }
    }

    public void makeCurrent() {
        // Binds the surface for both draw and read on the calling thread.
        if (!EGL14.eglMakeCurrent(eglCore.display, eglSurface, eglSurface, eglCore.context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public void setPresentationTime(long nanos) {
        // Stamps the frame that the next swapBuffers submits, in nanoseconds; a consumer of a
        // window surface sees it as the frame time.
        EGLExt.eglPresentationTimeANDROID(eglCore.display, eglSurface, nanos);
    }

    public boolean swapBuffers() {
        // Returns false on failure instead of throwing, unlike the methods above.
        return EGL14.eglSwapBuffers(eglCore.display, eglSurface);
    }
}

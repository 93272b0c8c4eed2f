/*
 * Offscreen EGL pbuffer surface of a fixed size, created through the base class in the constructor
 * and destroyed by releaseSurface.
 */
package com.rallaria.srp.screenrecord;

import android.opengl.EGL14;

public class EglPbufferSurface extends EglSurfaceBase {
    public EglPbufferSurface(EglCore eglCore, int width, int height) {
        super(eglCore);
        createPbufferSurface(width, height);
    }

    public void releaseSurface() {
        EGL14.eglDestroySurface(eglCore.display, eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}

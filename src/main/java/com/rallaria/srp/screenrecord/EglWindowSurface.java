/*
 * Wraps an Android Surface in an EGL window surface; releaseSurface destroys the EGL side and
 * releases the Surface itself only when the releaseSurface flag was set at construction.
 */
package com.rallaria.srp.screenrecord;

import android.opengl.EGL14;
import android.view.Surface;

public class EglWindowSurface extends EglSurfaceBase {

    public Surface surface;

    public boolean releaseSurface;

    public EglWindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        createWindowSurface(surface);
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    public void releaseSurface() {
        EGL14.eglDestroySurface(eglCore.display, eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
        if (surface != null) {
            if (releaseSurface) {
                surface.release();
            }
            // Cleared in either case, so a second release skips the Surface branch.
            surface = null;
        }
    }
}

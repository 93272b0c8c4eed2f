/*
 * Applies the same frame pacing and drawing as ScreenFrameListener to SurfaceDataSource's thread,
 * using SurfaceDataSource.frameInterval as the minimum microsecond spacing between kept frames.
 */
package com.rallaria.srp.screenrecord;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class SurfaceFrameListener implements SurfaceTexture.OnFrameAvailableListener {
    public final SurfaceDataSource.SurfaceDataThread owner;

    public SurfaceFrameListener(SurfaceDataSource.SurfaceDataThread owner) {
        this.owner = owner;
    }

    /**
     * Notifies the context on the GL interface associated by rendering to this SurfaceTexture
     * that a new frame is available.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Returns early once the owner's texture has been released, so late callbacks touch no
        // freed GL objects.
        if (this.owner.surfaceTexture == null) {
            LogUtil.w("PSR GetSurfaceData", "frameAvailableSoon, released already.");
            return;
        }
        long nowUs = System.nanoTime() / 1000L;
        // A lastFrameTimeUs of 0 means no frame has been kept yet, so the first always passes;
        // later frames closer than the interval to the last kept one are skipped.
        boolean dropFrame = this.owner.lastFrameTimeUs != 0L && nowUs - this.owner.lastFrameTimeUs < SurfaceDataSource.frameInterval;
        if (!dropFrame) {
            this.owner.lastFrameTimeUs = nowUs;
        }

        // Latched even when skipped, so the producer's buffer is freed.
        this.owner.surfaceTexture.updateTexImage();
        if (!dropFrame) {
            // A failure while drawing is logged and loses only this frame; the next callback tries
            // again.
            try {
                this.owner.surfaceTexture.getTransformMatrix(this.owner.transformMatrix);
                this.owner.windowSurface.makeCurrent();
                GLES20.glViewport(0, 0, this.owner.width, this.owner.height);
                this.owner.drawer.draw(this.owner.textureId, this.owner.transformMatrix);
                this.owner.watermark.draw();
                this.owner.windowSurface.setPresentationTime(this.owner.surfaceTexture.getTimestamp());
                this.owner.windowSurface.swapBuffers();
            } catch (Exception e) {
                LogUtil.e("PSR GetSurfaceData", "frameAvailableSoon exception");
            }

        }
    }
}

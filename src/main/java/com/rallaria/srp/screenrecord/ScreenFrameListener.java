/*
 * Draws captured frames onto the capture thread's output surface, keeping at most one frame per
 * ScreenCapture.frameIntervalUs and dropping the rest.
 */
package com.rallaria.srp.screenrecord;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class ScreenFrameListener implements SurfaceTexture.OnFrameAvailableListener {
    public final ScreenCapture.ScreenDataThread owner;

    public ScreenFrameListener(ScreenCapture.ScreenDataThread owner) {
        this.owner = owner;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (owner.surfaceTexture == null) {
            LogUtil.w("PSR GetScreenData", "frameAvailableSoon, released already.");
            return;
        }

        long nowUs = System.nanoTime() / 1000;
        // The first frame is always kept; with a 33333 us interval, a frame 16000 us after the
        // last kept one is dropped and one 34000 us after it is kept.
        boolean dropFrame = owner.lastFrameTimeUs != 0 && (nowUs - owner.lastFrameTimeUs) < ScreenCapture.frameIntervalUs;
        if (!dropFrame) {
            owner.lastFrameTimeUs = nowUs;
        }
        // Called for dropped frames too, so the pending buffer is consumed and the producer can
        // keep delivering frames.
        owner.surfaceTexture.updateTexImage();
        if (!dropFrame) {
            try {
                owner.surfaceTexture.getTransformMatrix(owner.transformMatrix);
                owner.windowSurface.makeCurrent();
                GLES20.glViewport(0, 0, owner.width, owner.height);
                owner.drawer.draw(owner.textureId, owner.transformMatrix);
                // Drawn after the frame so the watermark lands on top; the SurfaceTexture
                // timestamp then becomes the output frame's presentation time.
                owner.watermark.draw();
                owner.windowSurface.setPresentationTime(owner.surfaceTexture.getTimestamp());
                owner.windowSurface.swapBuffers();
            } catch (Exception e) {
                LogUtil.e("PSR GetScreenData", "frameAvailableSoon exception");
            }
        }
    }
}

package com.google.mediapipe.components;

import android.graphics.SurfaceTexture;

import com.google.mediapipe.framework.TextureFrame;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Stand-in: owns the SurfaceTexture the camera previews into and hands each new camera frame, with
 * its timestamp in µs, to the consumer. No GL copy is made, so nothing is flipped or sized: the
 * stand-in graphs render nothing.
 */
public class ExternalTextureConverter implements SurfaceTexture.OnFrameAvailableListener {
    private final SurfaceTexture surfaceTexture;
    private volatile TextureFrameConsumer consumer;

    public ExternalTextureConverter(EGLContext parentContext, int numBuffers) {
        surfaceTexture = new SurfaceTexture(0);
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    public void setFlipY(boolean flip) {
    }

    public void setConsumer(TextureFrameConsumer next) {
        consumer = next;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setDestinationSize(int width, int height) {
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        texture.updateTexImage();
        TextureFrameConsumer target = consumer;
        if (target != null) {
            target.onNewFrame(new TextureFrame(texture.getTimestamp() / 1000));
        }
    }

    public void close() {
        consumer = null;
        surfaceTexture.setOnFrameAvailableListener(null);
        surfaceTexture.release();
    }
}

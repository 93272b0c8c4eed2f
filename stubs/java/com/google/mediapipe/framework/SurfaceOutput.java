package com.google.mediapipe.framework;

/**
 * Stand-in for a graph's video output to a Surface. The stand-in graph renders nothing, so it keeps
 * the surface it is pointed at (the preview, or the recorder's input) and the flip setting.
 */
public class SurfaceOutput {
    private Object surface;
    private boolean flipY;

    public void setFlipY(boolean flip) {
        flipY = flip;
    }

    public void setSurface(Object surface) {
        this.surface = surface;
    }
}

package com.google.mediapipe.framework;

/**
 * Stand-in for a graph's video output to a Surface (the preview, or the recorder's input). The
 * stand-in graph renders nothing, so nothing is drawn into the surface or flipped.
 */
public class SurfaceOutput {
    public void setFlipY(boolean flip) {
    }

    public void setSurface(Object surface) {
    }
}

package com.google.mediapipe.framework;

/** Stand-in for a camera frame in a GPU texture: its size and timestamp (µs). */
public class TextureFrame {
    private final int width;
    private final int height;
    private final long timestamp;

    public TextureFrame(int width, int height, long timestamp) {
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

package com.google.mediapipe.framework;

/** Stand-in for a camera frame in a GPU texture: the stand-in renders nothing, so only its timestamp (µs). */
public class TextureFrame {
    private final long timestamp;

    public TextureFrame(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}

package com.google.mediapipe.framework;

/**
 * Stand-in for a MediaPipe packet: a value and the timestamp (µs) of the stream it was added to.
 * A released packet no longer holds its value.
 */
public class Packet {
    Object value;
    private final long timestamp;

    Packet(Object value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void release() {
        value = null;
    }
}

package com.google.mediapipe.framework;

/** Stand-in: receives the packets that reach a graph stream. */
public interface PacketCallback {
    void process(Packet packet);
}

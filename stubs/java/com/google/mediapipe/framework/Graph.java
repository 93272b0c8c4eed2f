package com.google.mediapipe.framework;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a MediaPipe graph. It runs no calculators: it is a set of named streams and side
 * packets, and a packet added to a stream reaches, with that timestamp, the callbacks registered on
 * that stream, on the caller's thread. The pose models are not rebuilt, so landmark and score
 * streams carry what is published on them.
 */
public class Graph {
    private byte[] config;
    private final Map<String, Packet> sidePackets = new HashMap<>();
    private final Map<String, List<PacketCallback>> callbacks = new HashMap<>();
    private boolean running;
    private boolean closed;

    public void loadBinaryGraph(String path) {
        try {
            loadBinaryGraph(Files.readAllBytes(Paths.get(path)));
        } catch (IOException e) {
            throw new MediaPipeException("cannot read graph " + path + ": " + e);
        }
    }

    public void loadBinaryGraph(byte[] data) {
        if (data == null) {
            throw new MediaPipeException("no graph config");
        }
        config = data;
    }

    public synchronized void setInputSidePackets(Map<String, Packet> packets) {
        sidePackets.putAll(packets);
    }

    public synchronized void addPacketCallback(String streamName, PacketCallback callback) {
        callbacks.computeIfAbsent(streamName, k -> new ArrayList<>()).add(callback);
    }

    public synchronized void startRunningGraph() {
        if (config == null) {
            throw new MediaPipeException("graph not loaded");
        }
        running = true;
    }

    public void addPacketToInputStream(String streamName, Packet packet, long timestamp) {
        List<PacketCallback> targets;
        synchronized (this) {
            if (!running || closed) {
                throw new MediaPipeException("graph is not running, cannot add to " + streamName);
            }
            targets = new ArrayList<>(callbacks.getOrDefault(streamName, new ArrayList<>()));
        }
        for (PacketCallback callback : targets) {
            callback.process(new Packet(packet.value, timestamp));
        }
    }

    public synchronized void closeAllPacketSources() {
        closed = true;
    }

    public void waitUntilGraphDone() {
    }

    public synchronized void tearDown() {
        running = false;
        callbacks.clear();
        sidePackets.clear();
    }
}

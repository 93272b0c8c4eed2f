/*
 * Adding a frame starts the graph once through the shared started flag, so close waits for the
 * graph to finish only when a frame or preheat has run; once close sets the closed flag, frames
 * are dropped.
 */
package com.google.mediapipe.components;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.mediapipe.framework.AndroidAssetUtil;
import com.google.mediapipe.framework.AndroidPacketCreator;
import com.google.mediapipe.framework.Graph;
import com.google.mediapipe.framework.Packet;
import com.google.mediapipe.framework.PacketCallback;
import com.google.mediapipe.framework.SurfaceOutput;
import com.google.mediapipe.framework.TextureFrame;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for MediaPipe's frame processor: loads a graph (asset name or absolute path), starts it
 * with the first frame or preheat, and adds each camera frame (or CPU bitmap) to its input stream.
 * The stand-in graph has no calculators, so the processor delivers each frame unchanged on the
 * output video stream, as a graph that renders its input would. getVideoSurfaceOutputSec, a second
 * surface output for another stream, is the project's own addition.
 */
public class FrameProcessor implements TextureFrameConsumer {
    public interface OnWillAddFrameListener {
        void onWillAddFrame(long timestamp);
    }

    private final Graph graph = new Graph();
    private final AndroidPacketCreator packetCreator = new AndroidPacketCreator(graph);
    private final String videoInputStream;
    private final String videoOutputStream;
    private String videoInputStreamCpu;
    private final Map<String, SurfaceOutput> surfaceOutputs = new HashMap<>();
    private final AtomicBoolean started = new AtomicBoolean(false);
    private volatile boolean closed;
    private OnWillAddFrameListener addFrameListener;

    public FrameProcessor(Context context, long parentNativeContext, String graphName,
                          String inputStream, String outputStream) {
        if (new File(graphName).isAbsolute()) {
            graph.loadBinaryGraph(graphName);
        } else {
            graph.loadBinaryGraph(AndroidAssetUtil.getAssetBytes(context.getAssets(), graphName));
        }
        videoInputStream = inputStream;
        videoOutputStream = outputStream;
    }

    public SurfaceOutput getVideoSurfaceOutput() {
        return getVideoSurfaceOutputSec(videoOutputStream);
    }

    public synchronized SurfaceOutput getVideoSurfaceOutputSec(String streamName) {
        return surfaceOutputs.computeIfAbsent(streamName, k -> new SurfaceOutput());
    }

    public AndroidPacketCreator getPacketCreator() {
        return packetCreator;
    }

    public Graph getGraph() {
        return graph;
    }

    public void setInputSidePackets(Map<String, Packet> sidePackets) {
        graph.setInputSidePackets(sidePackets);
    }

    public void addPacketCallback(String outputStream, PacketCallback callback) {
        graph.addPacketCallback(outputStream, callback);
    }

    public void setOnWillAddFrameListener(OnWillAddFrameListener listener) {
        addFrameListener = listener;
    }

    public void setVideoInputStreamCpu(String inputStream) {
        videoInputStreamCpu = inputStream;
    }

    public void preheat() {
        if (!started.getAndSet(true)) {
            graph.startRunningGraph();
        }
    }

    @Override
    public void onNewFrame(TextureFrame frame) {
        addFrame(videoInputStream, frame, frame.getTimestamp());
    }

    public void onNewFrame(Bitmap bitmap, long timestamp) {
        addFrame(videoInputStreamCpu, bitmap, timestamp);
    }

    private void addFrame(String stream, Object image, long timestamp) {
        if (closed) {
            return;
        }
        preheat();
        if (addFrameListener != null) {
            addFrameListener.onWillAddFrame(timestamp);
        }
        Packet packet = packetCreator.createImage(image);
        graph.addPacketToInputStream(stream, packet, timestamp);
        // MediaPipe's own processor never adds packets to the output stream itself and leaves that
        // to the graph's calculators.
        graph.addPacketToInputStream(videoOutputStream, packet, timestamp);
        packet.release();
    }

    public void close() {
        closed = true;
        if (started.get()) {
            graph.closeAllPacketSources();
            graph.waitUntilGraphDone();
        }
        graph.tearDown();
    }
}

package com.google.mediapipe.components;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.mediapipe.framework.AndroidAssetUtil;
import com.google.mediapipe.framework.AndroidPacketCreator;
import com.google.mediapipe.framework.Graph;
import com.google.mediapipe.framework.MediaPipeException;
import com.google.mediapipe.framework.Packet;
import com.google.mediapipe.framework.PacketCallback;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a MediaPipe pose classification graph. The model path, landmark filter and landmark start
 * are sent as input stream packets together with each set of pose landmarks.
 *
 * <p>Input side packets may be set via {@link #setInputSidePackets(Map)} before the graph is
 * started. The graph is started by {@link #preheat()} or by the first call to
 * {@link #onNewInput}. {@link #close()} closes the graph inputs and tears down the graph.
 */
public class PoseClassificationRunnerNew {
    private static final String TAG = "PoseClassificationRunnerNew";

    private Graph mediapipeGraph;
    private AndroidPacketCreator packetCreator;

    // Input and output stream names
    private final String inputStream = "pose_landmarks";
    private final String outputStream = "out_pose_floats";
    private final String inputModelPathStream = "alt_model_path";
    private final String inputLandmarkFilterStream = "alt_landmark_filter";
    private final String inputLandmarkStartStream = "alt_landmark_start";

    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Initializes a new {@link PoseClassificationRunnerNew} that sets up MediaPipe to run a given graph.
     *
     * @param context the app's {@link Context}.
     * @param graphName the absolute path or asset name of the MediaPipe graph to load.
     * @param packetCallback packet callback
     */
    public PoseClassificationRunnerNew(Context context, String graphName, PacketCallback packetCallback) {
        // 初始化MediaPipe
        try {
            initializeGraphAndPacketCreator(context, graphName);

            // 配置连接出去的包回调
            mediapipeGraph.addPacketCallback(outputStream, packetCallback);
        } catch (MediaPipeException e) {
            Log.e(TAG, "init MediaPipe error: ", e);
            throw e;
        }
    }

    public void setInputSidePackets(Map<String, Packet> newSidePackets) {
        // Side packets are read when the graph starts, so they can only be set before that.
        Preconditions.checkState(!started.get(), "setInputSidePackets must be called before the graph is started");
        mediapipeGraph.setInputSidePackets(newSidePackets);
    }

    public AndroidPacketCreator getPacketCreator() {
        return packetCreator;
    }

    public void preheat() {
        // 开始MediaPipe
        maybeStartGraph();
    }

    /**
     * All four packets use the same timestamp so the graph groups them as one input. MediaPipe
     * requires timestamps to increase on each stream.
     */
    public void onNewInput(Packet inputPacket, long timestamp, String inputModelPath, int landmarkFilter, int landmarkStart) {
        Packet inputModelPathPacket = null;
        Packet inputLandmarkFilterPacket = null;
        Packet inputLandmarkStartPacket = null;
        try {
            // 开始MediaPipe
            maybeStartGraph();
            // 准备包
            inputModelPathPacket = packetCreator.createString(inputModelPath);
            inputLandmarkFilterPacket = packetCreator.createInt32(landmarkFilter);
            inputLandmarkStartPacket = packetCreator.createInt32(landmarkStart);
            // 挂载包
            mediapipeGraph.addPacketToInputStream(inputModelPathStream, inputModelPathPacket, timestamp);
            mediapipeGraph.addPacketToInputStream(inputLandmarkFilterStream, inputLandmarkFilterPacket, timestamp);
            mediapipeGraph.addPacketToInputStream(inputLandmarkStartStream, inputLandmarkStartPacket, timestamp);
            mediapipeGraph.addPacketToInputStream(inputStream, inputPacket, timestamp);
        } catch (MediaPipeException e) {
            // Errors are only logged and not rethrown, so a dropped input is not reported to the
            // caller.
            Log.e(TAG, "on input MediaPipe error: ", e);
        } finally {
            // The caller's packet is released here even on failure, so it must not be used after
            // this call.
            if (inputPacket != null) {
                inputPacket.release();
            }
            if (inputModelPathPacket != null) {
                inputModelPathPacket.release();
            }
            if (inputLandmarkFilterPacket != null) {
                inputLandmarkFilterPacket.release();
            }
            if (inputLandmarkStartPacket != null) {
                inputLandmarkStartPacket.release();
            }
        }
    }

    public void close() {
        // A graph that was never started has no inputs to close and is only torn down; it is
        // marked started so that no later input starts it.
        if (!started.getAndSet(true)) {
            mediapipeGraph.tearDown();
            return;
        }

        // 优雅释放MediaPipe Graph
        try {
            // Close all graph inputs, and unlock all packet callbacks.
            mediapipeGraph.closeAllPacketSources();
            // Ending a MediaPipe graph
            // 同步等待MediaPipe释放资源
            mediapipeGraph.waitUntilGraphDone();
        } catch (MediaPipeException e) {
            Log.e(TAG, "close MediaPipe error: ", e);
        }
        // Teardown is attempted even if closing the inputs or waiting failed.
        try {
            // 破坏MediaPipe Graph
            mediapipeGraph.tearDown();
        } catch (MediaPipeException e) {
            Log.e(TAG, "tear down MediaPipe error: ", e);
        }
    }

    private void initializeGraphAndPacketCreator(Context context, String graphName) {
        mediapipeGraph = new Graph();

        // An absolute path is read from the file system. Anything else is treated as an asset
        // name.
        if (new File(graphName).isAbsolute()) {
            mediapipeGraph.loadBinaryGraph(graphName);
        } else {
            // 从assets文件夹中读取
            mediapipeGraph.loadBinaryGraph(AndroidAssetUtil.getAssetBytes(context.getAssets(), graphName));
        }

        packetCreator = new AndroidPacketCreator(mediapipeGraph);
    }

    /** Starts the MediaPipe graph if not in started state. */
    private void maybeStartGraph() {
        // getAndSet makes sure only the first caller starts the graph.
        if (!started.getAndSet(true)) {
            mediapipeGraph.startRunningGraph();
        }
    }
}

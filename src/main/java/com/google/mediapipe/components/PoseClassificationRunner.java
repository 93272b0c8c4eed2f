/*
 * Runs a MediaPipe graph that turns pose landmarks into float output, with every lifecycle step
 * gated by an atomic state machine. The constructor moves the state from NONE to ALLOCED.
 * preheat() then loads the graph, sets the model path, landmark filter and landmark start as side
 * packets, registers the output callback and starts the graph, ending in WAITING. Each input() is
 * accepted only in WAITING and moves the state to DOING, and the output callback moves it back.
 * close() only marks the state; clean() does the real teardown once the state is TO_BE_CLEANED,
 * which the owner can test with canClean().
 */
package com.google.mediapipe.components;

import android.content.Context;
import android.util.Log;

import com.google.mediapipe.framework.AndroidAssetUtil;
import com.google.mediapipe.framework.AndroidPacketCreator;
import com.google.mediapipe.framework.Graph;
import com.google.mediapipe.framework.MediaPipeException;
import com.google.mediapipe.framework.Packet;
import com.google.mediapipe.framework.PacketGetter;
import com.google.protobuf.MessageLite;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class PoseClassificationRunner {

    private static final String TAG = "PoseClassificationRunner";
    private final Context context;
    
    private final PoseClassificationRunnerCallback callback;

    private final String graphName;
    private final String inputModelPath;
    private final int landmarkFilter;
    private final int landmarkStart;

    private final String inputStream = "pose_landmarks";
    private final String outputStream = "out_pose_floats";

    private final String inputModelPathSidePacket = "input_model_path";
    private final String inputLandmarkFilterSidePacket = "landmark_filter";
    private final String inputLandmarkStartSidePacket = "landmark_start";

    private Graph mediapipeGraph;
    private String inputContext;
    private AndroidPacketCreator packetCreator;

    /**
     * Every transition goes through updateState's compareAndSet, so when threads race on the same
     * step only one of them wins.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.NONE);

    public PoseClassificationRunner(Context context, String graphName, String inputModelPath, int landmarkFilter, int landmarkStart, PoseClassificationRunnerCallback callback) {
        this.context = context;
        
        this.callback = callback;

        // 模型部分
        this.graphName = graphName;    // 模型GRAPH的名称（绝对路径或Assets中的名称）
        this.inputModelPath = inputModelPath;        // 模型的路径
        this.landmarkFilter = landmarkFilter;
        this.landmarkStart = landmarkStart;

        // 更新状态
        updateState(State.NONE, State.ALLOCED);
    }

    /**
     * 预热
     */
    public void preheat() {
        // 判断状态--如果是已经分配了内存，则正式开始预热
        if (!updateState(State.ALLOCED, State.PREHEATING)) {
            // A second call, or a call after close(), finds the state is no longer ALLOCED and
            // does nothing.
            return;
        }

        try {
            // 初始化MediaPipe
            initializeGraphAndPacketCreator(context, graphName);

            // 配置MediaPipe
            Map<String, Packet> sidePackets = new HashMap<>();
            // 配置模型的路径输入端口
            sidePackets.put(inputModelPathSidePacket, packetCreator.createString(inputModelPath));
            // 配置关键点过滤
            sidePackets.put(inputLandmarkFilterSidePacket, packetCreator.createInt32(landmarkFilter));
            // 开始关键点
            sidePackets.put(inputLandmarkStartSidePacket, packetCreator.createInt32(landmarkStart));
            // 挂载参数
            mediapipeGraph.setInputSidePackets(sidePackets);
            // 配置连接出去的包回调
            mediapipeGraph.addPacketCallback(outputStream, packet -> {
                // 完成回调
                callback.onFinished(packet, inputContext);
                // 状态更新
                if (!updateState(State.DOING, State.WAITING)) {
                    // The callback runs before the state changes, so the consumer sees the result
                    // before another input is allowed. If close() arrived during DOING, the state
                    // is TO_BE_CLOSED, and it is moved on to TO_BE_CLEANED here.
                    updateState(State.TO_BE_CLOSED, State.TO_BE_CLEANED);
                }
            });
            // Start it running.
            mediapipeGraph.startRunningGraph();

            // 完成预热
            onPreheated();
        } catch (MediaPipeException e) {
            Log.e(TAG, "init MediaPipe error: ", e);
            // Marks the partly built graph for cleanup, also when close() gave it up meanwhile.
            if (!updateState(State.PREHEATING, State.TO_BE_CLEANED)) {
                updateState(State.GIVE_UP, State.TO_BE_CLEANED);
            }
        }
    }

    public void input(MessageLite landmarksData, long timestamp, String context) {
        Packet packet = null;
        try {
            // Input is dropped rather than queued when the state is not WAITING, for example while
            // an earlier landmark set is still DOING. There is then only one input in flight, so
            // the single inputContext field matches the next callback.
            if (updateState(State.WAITING, State.DOING)) {
                inputContext = context;
                packet = packetCreator.createProto(landmarksData);
                mediapipeGraph.addPacketToInputStream(inputStream, packet, timestamp);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "on input MediaPipe error: ", e);
            // The state is reverted so that later input is accepted again. If close() already
            // changed DOING to TO_BE_CLOSED, this compareAndSet fails and the state is left as it
            // is.
            updateState(State.DOING, State.WAITING);
            throw e;
        } finally {
            // The packet is released on every path, including when the graph call throws.
            if (packet != null) {
                packet.release();
            }
        }
    }

    /**
     * The landmark packet is re-created by this runner's packet creator from its serialized proto
     * bytes, not passed to the graph directly.
     */
    public void input(Packet landmarksPacket, long timestamp, String context) {
        Packet packet = null;
        try {
            if (updateState(State.WAITING, State.DOING)) {
                inputContext = context;
                // 以类型名和序列化字节重新创建关键点包
                packet = packetCreator.createProto("mediapipe.NormalizedLandmarkList", PacketGetter.getProtoBytes(landmarksPacket));
                mediapipeGraph.addPacketToInputStream(inputStream, packet, timestamp);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "on input MediaPipe error: ", e);
            updateState(State.DOING, State.WAITING);
            throw e;
        } finally {
            if (packet != null) {
                packet.release();
            }
        }
    }

    /**
     * ALLOCED has no graph yet, so it goes straight to DESTROYED. PREHEATING becomes GIVE_UP for
     * preheat to hand off, and DOING becomes TO_BE_CLOSED for the output callback to finish. In
     * any other state, close() leaves the state unchanged.
     */
    public void close() {
        if (updateState(State.ALLOCED, State.DESTROYED)) {
            return;
        }
        if (updateState(State.PREHEATING, State.GIVE_UP)) {
            return;
        }
        if (updateState(State.WAITING, State.TO_BE_CLEANED)) {
            return;
        }
        updateState(State.DOING, State.TO_BE_CLOSED);
    }

    public void clean() {
        // The compareAndSet to CLEANING lets only one caller run the teardown.
        if (updateState(State.TO_BE_CLEANED, State.CLEANING)) {
            try {
                // 优雅释放MediaPipe Graph
                // Close all graph inputs, and unlock all packet callbacks.
                mediapipeGraph.closeAllPacketSources();
                // Ending a MediaPipe graph
                // 同步等待MediaPipe释放资源
                mediapipeGraph.waitUntilGraphDone();
            } catch (MediaPipeException e) {
                Log.e(TAG, "clean MediaPipe error: ", e);
            }
            // tearDown is attempted even when closing the sources or waiting for the graph failed.
            try {
                // 破坏MediaPipe Graph
                mediapipeGraph.tearDown();
            } catch (MediaPipeException e) {
                Log.e(TAG, "tear down MediaPipe error: ", e);
            }

            updateState(State.CLEANING, State.DESTROYED);
        }
    }

    public boolean canClean() {
        return state.get() == State.TO_BE_CLEANED;
    }

    public boolean isDestroyed() {
        return state.get() == State.DESTROYED;
    }

    public String debugString() {
        // The graph name and state are joined with no separator, e.g. "pose.binarypb" and WAITING
        // give "pose.binarypbWAITING".
        return graphName + state.get().toString();
    }

    public interface PoseClassificationRunnerCallback {
        void onFinished(Packet packet, String context);
    }

    private enum State {
        // 全新创建
        NONE,

        // 分配了内存--等待数据
        ALLOCED,
        // 正在预热
        PREHEATING,
        // 预热取消
        GIVE_UP,

        WAITING,    // 接收数据
        DOING,      // 正在计算
        /**
         * Set by close() while a computation is running; the output callback later turns it into
         * TO_BE_CLEANED.
         */
        TO_BE_CLOSED,
        // 收到关闭，或者新的计算数据准备好，释放当前资源
        // 注意，更新状态需要先置为此值，再真实释放资源
        TO_BE_CLEANED,
        // 开始清理
        CLEANING,

        // 已销毁
        DESTROYED,
    }

    private boolean updateState(State expect, State target) {
        return state.compareAndSet(expect, target);
    }

    private void initializeGraphAndPacketCreator(Context context, String graphName) {
        mediapipeGraph = new Graph();

        // An absolute path such as "/data/x.binarypb" is loaded from the file system; a relative
        // name such as "x.binarypb" is read as asset bytes.
        if (new File(graphName).isAbsolute()) {
            mediapipeGraph.loadBinaryGraph(graphName);
        } else {
            // 从assets文件夹中读取
            mediapipeGraph.loadBinaryGraph(AndroidAssetUtil.getAssetBytes(context.getAssets(), graphName));
        }

        packetCreator = new AndroidPacketCreator(mediapipeGraph);
    }

    private void onPreheated() {
        // If close() changed PREHEATING to GIVE_UP while the graph was starting, the running graph
        // is handed straight to cleanup instead of accepting input.
        if (!updateState(State.PREHEATING, State.WAITING)) {
            updateState(State.GIVE_UP, State.TO_BE_CLEANED);
        }
    }
}

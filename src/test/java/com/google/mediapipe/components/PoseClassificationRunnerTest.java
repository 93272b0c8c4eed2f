/*
 * Exercises PoseClassificationRunner and PoseClassificationRunnerNew under Robolectric by reaching
 * into each runner's private mediapipeGraph. Packet callbacks on its streams record what the
 * runner feeds in, and score() pushes floats onto out_pose_floats, which the runners report to
 * their callbacks. Results are captured as context&score@timestamp strings, so the tests see which
 * inputs reached the graph, which were dropped, and how closing, cleaning and failed graph loads
 * interact.
 */
package com.google.mediapipe.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.google.mediapipe.formats.proto.LandmarkProto.NormalizedLandmark;
import com.google.mediapipe.formats.proto.LandmarkProto.NormalizedLandmarkList;
import com.google.mediapipe.framework.AndroidPacketCreator;
import com.google.mediapipe.framework.Graph;
import com.google.mediapipe.framework.MediaPipeException;
import com.google.mediapipe.framework.Packet;
import com.google.mediapipe.framework.PacketGetter;
import com.google.mediapipe.framework.ProtoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The classifier runners, with the stand-in graph playing the model's part on out_pose_floats. */
@RunWith(RobolectricTestRunner.class)
public class PoseClassificationRunnerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry holds the input context, the first score and the output timestamp, for example
     * bones1&0.75@10.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Timestamps of the landmark packets that actually reached the graph's pose_landmarks stream.
     */
    private final List<Long> landmarkInputs = new ArrayList<>();

    @Before
    public void registerLandmarks() {
        // Registered before each test so createProto can build NormalizedLandmarkList packets
        // under their MediaPipe type name.
        ProtoUtil.registerTypeName(NormalizedLandmarkList.class, "mediapipe.NormalizedLandmarkList");
    }

    /**
     * Turns the checked parse exception into an AssertionError so packet callbacks, which cannot
     * throw it, can still call this.
     */
    static NormalizedLandmarkList parse(byte[] bytes) {
        try {
            return NormalizedLandmarkList.parseFrom(bytes);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * One landmark at x 0.5, y 0.25; the new-runner test reads that y back from pose_landmarks.
     */
    static Packet landmarks(AndroidPacketCreator creator) {
        return creator.createProto(NormalizedLandmarkList.newBuilder()
                .addLandmark(NormalizedLandmark.newBuilder().setX(0.5f).setY(0.25f)).build());
    }

    /** What the model would output: scores on out_pose_floats. */
    static void score(Graph graph, long timestamp, float... scores) {
        graph.addPacketToInputStream("out_pose_floats", new AndroidPacketCreator(graph).createFloat32Vector(scores), timestamp);
    }

    /**
     * Runners built here share the model path and the numbers 2 and 3, and they append each result
     * as context&score@timestamp.
     */
    private PoseClassificationRunner runner(String graphName) {
        return new PoseClassificationRunner(context, graphName, "models/jump.tflite", 2, 3, (packet, inputContext) ->
                results.add(inputContext + "&" + PacketGetter.getFloat32Vector(packet)[0] + "@" + packet.getTimestamp()));
    }

    @Test
    public void takesOneInputAtATimeAndReportsItsContextWithTheScores() throws Exception {
        PoseClassificationRunner runner = runner("pose_classify.binarypb");
        runner.preheat();
        // preheat loads the graph, after which the private graph field can be listened on and fed.
        Graph graph = (Graph) getField(runner, "mediapipeGraph");
        graph.addPacketCallback("pose_landmarks", packet -> landmarkInputs.add(packet.getTimestamp()));
        Packet first = landmarks(new AndroidPacketCreator(graph));

        runner.input(first, 10, "bones1");
        // The input at 20 arrives while the one at 10 still waits for its score, so it is dropped:
        // only 10 and 30 ever reach pose_landmarks, and bones2 never gets a result.
        runner.input(first, 20, "bones2");
        score(graph, 10, 0.75f);
        runner.input(first, 30, "bones3");
        score(graph, 30, 0.5f);

        assertEquals(List.of(10L, 30L), landmarkInputs);
        assertEquals(List.of("bones1&0.75@10", "bones3&0.5@30"), results);
    }

    @Test
    public void closeDuringAComputationWaitsForItsResultBeforeCleaning() throws Exception {
        PoseClassificationRunner runner = runner("pose_classify.binarypb");
        runner.preheat();
        Graph graph = (Graph) getField(runner, "mediapipeGraph");
        runner.input(landmarks(new AndroidPacketCreator(graph)), 10, "bones");

        // Closing while a result is pending defers teardown. canClean stays false until the score
        // for 10 arrives, and that result is still delivered. Only then does clean destroy the
        // runner and its graph, which afterwards refuses packets.
        runner.close();
        assertFalse(runner.canClean());
        score(graph, 10, 1f);
        assertTrue(runner.canClean());
        runner.clean();

        assertTrue(runner.isDestroyed());
        assertEquals(List.of("bones&1.0@10"), results);
        assertThrows(RuntimeException.class, () -> score(graph, 20, 1f));
    }

    @Test
    public void aMissingGraphLeavesTheRunnerToBeCleanedAndDropsInput() {
        // With no such graph asset, preheat fails; the null input is dropped without being
        // touched, and the runner is ready for cleaning at once.
        PoseClassificationRunner runner = runner("no_such_graph.binarypb");
        runner.preheat();

        runner.input((Packet) null, 10, "bones");
        assertTrue(runner.canClean());
        runner.clean();
        assertTrue(runner.isDestroyed());

        PoseClassificationRunner unused = runner("pose_classify.binarypb");
        // A runner closed before preheat is destroyed by close itself.
        unused.close();
        assertTrue(unused.isDestroyed());

        // closed while preheating, then the graph fails to load: still handed over for cleaning
        PoseClassificationRunner[] closing = new PoseClassificationRunner[1];
        // The wrapper closes the runner from inside getAssets, which is during preheat's load;
        // that load then fails on the missing graph, and the runner must still end up cleanable.
        closing[0] = new PoseClassificationRunner(new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                closing[0].close();
                return super.getAssets();
            }
        }, "no_such_graph.binarypb", "models/jump.tflite", 2, 3, (packet, inputContext) -> { });
        closing[0].preheat();
        assertTrue(closing[0].canClean());

        // The new runner loads its graph in the constructor, so a missing asset throws right
        // there.
        assertThrows(MediaPipeException.class, () -> new PoseClassificationRunnerNew(context, "no_such_graph.binarypb", packet -> { }));
    }

    @Test
    public void newRunnerSendsModelFilterAndStartWithEachInput() throws Exception {
        List<String> scores = new ArrayList<>();
        PoseClassificationRunnerNew runner = new PoseClassificationRunnerNew(context, "pose_classify.binarypb",
                packet -> scores.add(PacketGetter.getFloat32Vector(packet)[0] + "@" + packet.getTimestamp()));
        Map<String, Packet> side = new HashMap<>();
        // Side packets go in before the first input; once the graph runs, setting them again
        // throws IllegalStateException.
        side.put("graph_mode", runner.getPacketCreator().createInt32(1));
        runner.setInputSidePackets(side);
        Graph graph = (Graph) getField(runner, "mediapipeGraph");
        Map<String, String> received = new HashMap<>();
        for (String stream : new String[] {"alt_model_path", "alt_landmark_filter", "alt_landmark_start"}) {
            // Each alt stream is recorded as timestamp:value, with the value read from the
            // packet's private value field.
            graph.addPacketCallback(stream, packet -> received.put(stream, packet.getTimestamp() + ":" + getField(packet, "value")));
        }
        graph.addPacketCallback("pose_landmarks", packet -> received.put("pose_landmarks", packet.getTimestamp() + ":"
                + parse(PacketGetter.getProtoBytes(packet)).getLandmark(0).getY()));
        Packet input = landmarks(runner.getPacketCreator());

        // One call sends the model path, the two numbers and the landmarks, all stamped 40.
        runner.onNewInput(input, 40, "models/jump.tflite", 2, 3);
        score(graph, 40, 0.9f);

        assertEquals(Map.of("alt_model_path", "40:models/jump.tflite", "alt_landmark_filter", "40:2",
                "alt_landmark_start", "40:3", "pose_landmarks", "40:0.25"), received);
        // The caller's packet is left empty once it has been passed on.
        assertTrue(input.isEmpty());
        assertEquals(List.of("0.9@40"), scores);
        assertThrows(IllegalStateException.class, () -> runner.setInputSidePackets(side));

        runner.close();
        // After close, new input is ignored, so alt_landmark_filter still holds the value stamped
        // 40.
        runner.onNewInput(landmarks(runner.getPacketCreator()), 50, "models/jump.tflite", 2, 3);
        assertEquals("40:2", received.get("alt_landmark_filter"));

        // one closed before it ever started is torn down too and runs no more
        PoseClassificationRunnerNew unused = new PoseClassificationRunnerNew(context, "pose_classify.binarypb", packet -> scores.add("unused"));
        unused.close();
        unused.onNewInput(landmarks(unused.getPacketCreator()), 60, "models/jump.tflite", 2, 3);
        // The graph of a runner closed before it started is torn down and rejects packets with
        // MediaPipeException.
        Graph unusedGraph = (Graph) getField(unused, "mediapipeGraph");
        assertThrows(MediaPipeException.class, () -> score(unusedGraph, 60, 1f));
    }
}

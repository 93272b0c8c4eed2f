/*
 * Drives Camera2BasicFragment through JDMUnityInterface calls made on an engine thread. It checks
 * what reaches the engine through sent(), and also the MediaPipe graphs' streams, the shadow
 * camera and recorder, and the files written. launchWithAFrontCamera gives the fake device one
 * front camera and then clears the log, so sentTo sees only each test's own messages. cameraFrame
 * fakes camera frames, and pose pushes the pose model's output straight onto a processor's graph.
 */
package com.Calranor.JustDanceMobile;

import static com.Calranor.JustDanceMobile.AppHost.engine;
import static com.Calranor.JustDanceMobile.AppHost.sent;
import static com.Calranor.JustDanceMobile.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.google.mediapipe.components.FrameProcessor;
import com.google.mediapipe.formats.proto.LandmarkProto.NormalizedLandmark;
import com.google.mediapipe.formats.proto.LandmarkProto.NormalizedLandmarkList;
import com.google.mediapipe.framework.Graph;
import com.google.mediapipe.framework.MediaPipeException;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

/**
 * The camera and pose jobs as the engine runs them through JDMUnityInterface. The pose model is not
 * rebuilt: the test publishes what it would output on the graphs' streams.
 */
@RunWith(RobolectricTestRunner.class)
public class Camera2BasicFragmentTest {
    private org.robolectric.android.controller.ActivityController<JDMUnityPlayerActivity> controller;
    private JDMUnityPlayerActivity activity;
    private Camera2BasicFragment fragment;
    private JDMUnityInterface ui;

    @Before
    public void launchWithAFrontCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Camera id 0 is the only camera the shadow reports, facing front with orientation 270;
        // clearCameraInfo removes it in the failure case.
        ShadowCamera.addCameraInfo(0, front);
        controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        fragment = (Camera2BasicFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // GetInstance runs on an engine thread, as the engine would call it, and the log is
        // cleared afterwards so launch messages stay out of sent().
        ui = engine(() -> JDMUnityInterface.GetInstance("GameManager"));
        ShadowLog.clear();
    }

    /**
     * The processor is looked up again on each call, so after a rebuild this returns the new
     * graph.
     */
    private Graph graph(String processor) throws Exception {
        return ((FrameProcessor) getField(fragment, processor)).getGraph();
    }

    /** The camera delivers a frame into the texture it previews into. */
    private void cameraFrame() throws Exception {
        // SurfaceTexture's private static postEventFromNative is the entry the platform uses when
        // a frame arrives; invoking it on the fragment's previewFrameTexture and then idling the
        // main looper runs what a real frame would.
        Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<>(getField(fragment, "previewFrameTexture")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pose model's output: one landmark list on pose_landmarks, stamped ageMs before now. */
    private void pose(String processor, long ageMs, float x, float y, float z, float v) throws Exception {
        FrameProcessor p = (FrameProcessor) getField(fragment, processor);
        NormalizedLandmark mark = NormalizedLandmark.newBuilder().setX(x).setY(y).setZ(z).setVisibility(v).build();
        // Both landmarks are equal, so each expected bone text repeats one landmark's fields
        // twice.
        NormalizedLandmarkList list = NormalizedLandmarkList.newBuilder().addLandmark(mark).addLandmark(mark).build();
        // Milliseconds times 1000 give the microsecond stamp. With uptime 10000 and ageMs 7 the
        // stamp is 9993000, and an ageMs of uptime plus 100 gives -100000.
        long timestamp = (android.os.SystemClock.uptimeMillis() - ageMs) * 1000;
        engine(() -> p.getGraph().addPacketToInputStream("pose_landmarks", p.getPacketCreator().createProto(list), timestamp));
    }

    private List<String> sentTo(String method) {
        // For "GameManager.call_back_camera_open(1)" the prefix and the closing bracket are cut
        // off, leaving "1"; messages to other methods are dropped.
        String prefix = "GameManager." + method + "(";
        return sent().stream().filter(m -> m.startsWith(prefix))
                .map(m -> m.substring(prefix.length(), m.length() - 1)).collect(Collectors.toList());
    }

    @Test
    public void openCameraSendsRatioAndOpenThenBonesDuringAMatchUntilClosed() throws Exception {
        engine(() -> ui.call_open_camera(1, false));
        assertEquals(List.of("480.0|640.0"), sentTo("call_set_screen_ratio"));
        // Two frames yield a single open answer.
        cameraFrame();
        cameraFrame();
        assertEquals(List.of("1"), sentTo("call_back_camera_open"));

        // A pose that arrives before call_start_match sends no bones.
        pose("processor_pose", 7, 0.5f, 0.5f, 0f, 0.9f);
        assertEquals(List.of(), sentTo("call_back_bone_update"));
        engine(ui::call_start_match);
        cameraFrame();
        // This packet is stamped at -100000 and is also expected to send nothing.
        pose("processor_pose", android.os.SystemClock.uptimeMillis() + 100, 0.5f, 0.5f, 0f, 0.9f);
        assertEquals(List.of(), sentTo("call_back_bone_update"));
        pose("processor_pose", 7, 0.5f, 0.5f, 0f, 0.9f);

        List<String> bones = sentTo("call_back_bone_update");
        assertEquals(1, bones.size());
        // The third field is matched as 7 to 19, after a pose stamped 7 ms back, and is checked
        // below against call_back_time_use; the last field is a 13-digit number.
        assertTrue(bones.get(0), bones.get(0).matches("540,720,0,900\\|540,720,0,900\\|([7-9]|1\\d)\\|\\d{13}"));
        assertEquals(List.of(bones.get(0).split("\\|")[2]), sentTo("call_back_time_use"));

        Camera camera = (Camera) getField(getField(fragment, "cameraHelper"), "camera");
        engine(ui::call_close_camera);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void openingFailsWithoutAFrontCameraAndSaysNothingWithoutPermission() throws Exception {
        // Without camera permission the open call sends nothing at all, not even "0"; with
        // permission but no camera it answers "0".
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        engine(() -> ui.call_open_camera(1, false));
        assertEquals(List.of(), sent());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.clearCameraInfo();
        engine(() -> ui.call_open_camera(1, false));
        assertEquals(List.of("0"), sentTo("call_back_camera_open"));
    }

    @Test
    public void frameLimitIsSentWithEachFrameAndFourPausesTheGraph() throws Exception {
        View preview = activity.findViewById(R.id.media_view);
        // The preview starts GONE; hiding it later makes it INVISIBLE, not GONE.
        assertEquals(View.GONE, preview.getVisibility());
        engine(() -> ui.call_open_camera(1, false));
        List<Object> limits = new ArrayList<>();
        // Records each frame's dynamic_limit_frame packet, whose payload is read from the packet's
        // value field by reflection.
        graph("processor_pose").addPacketCallback("dynamic_limit_frame", packet -> limits.add(getField(packet, "value")));

        cameraFrame();
        engine(() -> ui.call_set_mediapipe_frame(3));
        cameraFrame();
        engine(() -> ui.call_set_mediapipe_frame(4));
        cameraFrame();
        engine(() -> ui.call_set_mediapipe_frame(1));
        cameraFrame();

        // Four frames give three limits, because the frame taken in mode 4 sends none.
        assertEquals(List.of(16393L, 76923L, 32258L), limits);
        engine(() -> ui.set_texture_view_visible(true));
        assertEquals(View.VISIBLE, preview.getVisibility());
        engine(() -> ui.set_texture_view_visible(false));
        assertEquals(View.INVISIBLE, preview.getVisibility());
    }

    @Test
    public void fakeCameraFeedsTheAssetPicturesToTheTestGraph() throws Exception {
        // true selects the fake camera: each call_set_fake_camera_pic feeds one asset picture, 480
        // pixels wide, to processor_pose_test, with no camera frames needed.
        engine(() -> ui.call_open_camera(1, true));
        assertEquals(List.of("480.0|640.0"), sentTo("call_set_screen_ratio"));
        List<Object> pictures = new ArrayList<>();
        graph("processor_pose_test").addPacketCallback("input_image", packet -> pictures.add(getField(packet, "value")));

        engine(ui::call_set_fake_camera_pic);
        engine(ui::call_set_fake_camera_pic);

        assertEquals(2, pictures.size());
        assertEquals(480, ((android.graphics.Bitmap) pictures.get(0)).getWidth());
        assertEquals(List.of("1"), sentTo("call_back_camera_open"));
        engine(ui::call_start_match);
        pose("processor_pose_test", 5, 0.5f, 0.5f, 0f, 0.9f);
        assertEquals(1, sentTo("call_back_bone_update").size());

        // the debug rebuild and the pause mode need no converter here
        engine(ui::call_native_debug_fun);
        // Mode 4 and then mode 1 leave the pause mode again, so the next fake picture reaches the
        // test graph.
        engine(() -> ui.call_set_mediapipe_frame(4));
        engine(() -> ui.call_set_mediapipe_frame(1));
        // Only one more picture is expected after these steps, three in all.
        graph("processor_pose_test").addPacketCallback("input_image", packet -> pictures.add(getField(packet, "value")));
        engine(ui::call_set_fake_camera_pic);
        assertEquals(3, pictures.size());
    }

    @Test
    public void nativeDebugRebuildsThePoseGraphAndFramesGoToTheNewOne() throws Exception {
        engine(() -> ui.call_open_camera(1, false));
        FrameProcessor before = (FrameProcessor) getField(fragment, "processor_pose");

        engine(ui::call_native_debug_fun);
        List<Long> frames = new ArrayList<>();
        // The callback goes on the graph found after the rebuild, so it counts only the frames
        // that reach the new graph.
        graph("processor_pose").addPacketCallback("input_video", packet -> frames.add(packet.getTimestamp()));
        cameraFrame();

        assertNotSame(before, getField(fragment, "processor_pose"));
        assertEquals(1, frames.size());
        assertEquals(List.of("1"), sentTo("call_back_camera_open"));
    }

    @Test
    public void classifierScoresComeBackWithTheBonesUntilPaused() throws Exception {
        engine(() -> ui.call_open_camera(1, false));
        engine(ui::call_start_match);
        // The runner's model path is the given path with .tflite appended, and peek returns the
        // first runner queued.
        engine(() -> ui.call_set_model_tensor("models/jump", 2, 3));
        com.google.mediapipe.components.PoseClassificationRunner runner = fragment.runnerQueue.peek();
        assertEquals("models/jump.tflite", getField(runner, "inputModelPath"));

        // While a runner is queued, bones are held back until the classifier publishes its scores
        // on out_pose_floats.
        pose("processor_pose", 5, 0.5f, 0.5f, 0f, 0.9f);
        assertEquals(List.of(), sentTo("call_back_bone_update"));
        Graph classifier = (Graph) getField(runner, "mediapipeGraph");
        engine(() -> classifier.addPacketToInputStream("out_pose_floats",
                new com.google.mediapipe.framework.AndroidPacketCreator(classifier).createFloat32Vector(new float[] {0.25f, 0.75f}), 1));

        List<String> bones = sentTo("call_back_bone_update");
        assertEquals(1, bones.size());
        // The scores follow an &, as the model's last path part and the two floats, and then a
        // further 13-digit number follows.
        assertTrue(bones.get(0), bones.get(0).matches("(540,720,0,900\\|){2}\\d+\\|\\d{13}&jump\\|0.25\\|0.75&\\d{13}"));

        // Two more models and one frame leave two runners queued and destroy the first runner.
        engine(() -> ui.call_set_model_tensor("models/a", 0, 0));
        engine(() -> ui.call_set_model_tensor("models/b", 0, 0));
        cameraFrame();
        assertEquals(2, fragment.runnerQueue.size());
        assertTrue(runner.isDestroyed());
        // A blank path removes one runner, and call_pause_tensor empties the queue.
        engine(() -> ui.call_set_model_tensor(" ", 0, 0));
        assertEquals(1, fragment.runnerQueue.size());
        engine(ui::call_pause_tensor);
        assertTrue(fragment.runnerQueue.isEmpty());
        // With no runner left, bones go out at once again, giving two bone updates in all.
        pose("processor_pose", 5, 0.5f, 0.5f, 0f, 0.9f);
        assertEquals(2, sentTo("call_back_bone_update").size());
    }

    @Test
    public void shootingRecordsTheRecordStreamToTestMp4() throws Exception {
        // In this mode each frame sends the background path on the shooting graph's
        // input_image_path.
        engine(() -> ui.call_open_camera(0, false));
        engine(() -> ui.call_set_shooting_bg_path("/sdcard/bg.png"));
        List<Object> backgrounds = new ArrayList<>();
        graph("processor_shooting_record").addPacketCallback("input_image_path", packet -> backgrounds.add(getField(packet, "value")));
        cameraFrame();
        assertEquals(List.of("/sdcard/bg.png"), backgrounds);

        // The name passed in does not show up: the file is test.mp4 in the app's external files
        // directory, and that full path is sent back.
        engine(() -> ui.call_start_autodance_rec("ignored"));
        String path = activity.getExternalFilesDir(null).getAbsolutePath() + "/test.mp4";
        assertEquals(List.of(path), sentTo("call_back_record_name"));
        android.media.MediaRecorder recorder = (android.media.MediaRecorder) getField(fragment, "mMediaRecorder");
        // until idles the main looper every 50 ms for at most 100 rounds, about 5 seconds, while
        // the recorder starts on its own thread.
        until(() -> shadowOf(recorder).getState() == org.robolectric.shadows.ShadowMediaRecorder.STATE_RECORDING);
        assertEquals(path, shadowOf(recorder).getOutputPath());
        assertEquals(960, shadowOf(recorder).getVideoWidth());
        assertEquals(640, shadowOf(recorder).getVideoHeight());

        engine(ui::call_stop_autodance_rec);
        until(() -> !sentTo("call_back_record_save_finish").isEmpty());
        assertEquals(List.of(""), sentTo("call_back_record_save_finish"));

        // leaving the pause mode gives the frames back to the shooting graph
        engine(() -> ui.call_set_mediapipe_frame(4));
        engine(() -> ui.call_set_mediapipe_frame(0));
        cameraFrame();
        assertEquals(List.of("/sdcard/bg.png", "/sdcard/bg.png"), backgrounds);

        // destroying the screen ends the recorder's thread and tears the graphs down
        java.util.concurrent.ExecutorService recorderThread = getField(fragment, "mExecutorService");
        controller.pause().stop().destroy();
        assertTrue(recorderThread.isShutdown());
        // The graph is fetched after destroy, and adding a packet to it must throw.
        Graph shooting = graph("processor_shooting_record");
        assertThrows(MediaPipeException.class, () -> shooting.addPacketToInputStream("input_image_path",
                new com.google.mediapipe.framework.AndroidPacketCreator(shooting).createString(""), 1));
    }

    @Test
    public void screenshotWritesAJpegOfThePreview() throws Exception {
        engine(() -> ui.call_open_camera(1, false));
        engine(() -> ui.set_texture_view_visible(true));
        java.io.File shot = new java.io.File(activity.getCacheDir(), "shot.jpg");

        // The shot is written off the main thread and announced by call_back_save_screen_shot, so
        // the test waits for that message before reading the file.
        engine(() -> ui.startSaveScreenShot(shot.getPath()));
        until(() -> !sentTo("call_back_save_screen_shot").isEmpty());

        byte[] bytes = java.nio.file.Files.readAllBytes(shot.toPath());
        // A JPEG file begins with the bytes FF D8.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
    }

    @Test
    public void boneArraysReachTheNativeListenerDuringAMatch() throws Exception {
        JDM_GamePlay game = activity.GetGamePlayManager();
        List<String> received = new ArrayList<>();
        // The listener records bone[0], bone[3] and bone[132], the stamp and the result text; the
        // bone arrays used here have 133 slots.
        NativeCallback.SetNativeCallBack((bone, stamp, result) -> received.add(bone[0] + "," + bone[3] + "," + bone[132] + "@" + stamp + ":" + result));
        NormalizedLandmarkList list = NormalizedLandmarkList.newBuilder()
                .addLandmark(NormalizedLandmark.newBuilder().setX(0.5f).setVisibility(0.5f)).build();
        int[] weights = new int[133];
        weights[0] = 7;
        weights[3] = 9;
        weights[132] = 5;

        // This pose comes before call_start_match and reaches neither the listener nor
        // call_back_time_use.
        game.SendNewBonePose(list, 1.5f, 12, 34);
        engine(ui::call_start_match);
        // After the start, x 0.5 with visibility 0.5 comes out as 540 at indexes 0 and 3, the
        // pose's 12 sits at index 132 and 34 is the stamp, with an empty result.
        game.SendNewBonePose(list, 1.5f, 12, 34);
        // The weights pass through unchanged with their stamp and result, and index 132 is also
        // sent as the time used: "5", after the pose's "12".
        game.SendBoneAndWeights(weights, 99L, "jump|0.5");

        assertEquals(List.of("540,540,12@34:", "7,9,5@99:jump|0.5"), received);
        assertEquals(List.of("12", "5"), sentTo("call_back_time_use"));
    }
}

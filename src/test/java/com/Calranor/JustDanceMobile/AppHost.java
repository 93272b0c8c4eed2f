package com.Calranor.JustDanceMobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import cast.TvRouteProvider;
import com.google.mediapipe.components.FrameProcessor;
import com.google.mediapipe.formats.proto.LandmarkProto.NormalizedLandmark;
import com.google.mediapipe.formats.proto.LandmarkProto.NormalizedLandmarkList;
import io.flutter.embedding.android.FlutterFragment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's Android host under Robolectric: it puts a TV on the network, launches the launcher
 * activity as Android does, and in one example plays the engine's part, printing what the app
 * sends back to the engine. Start: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static ActivityController<JDMUnityPlayerActivity> launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric renews the platform's media router for each test but not androidx's, which
        // sits on it: each launch gets a new one, as a new process would.
        ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
        MediaRouter.getInstance(app).addProvider(new TvRouteProvider(app));
        return Robolectric.buildActivity(JDMUnityPlayerActivity.class, intent).setup();
    }

    /** Runs a call on a thread of its own, as the engine's calls come, then runs what it posted to the UI thread. */
    static <T> T engine(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "engine").start();
        T result = task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    static void engine(Runnable call) throws Exception {
        engine(Executors.callable(call));
    }

    /** Lets the UI thread run until done holds, for work that other threads post. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the app has sent to the engine, in order, as gameObject.method(message). */
    static List<String> sent() {
        return ShadowLog.getLogsForTag("UnitySendMessage").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void start() throws Exception {
        JDMUnityPlayerActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        JDMUnityInterface ui = engine(() -> JDMUnityInterface.GetInstance("GameManager"));
        System.out.println("engine: call_get_safe_area() = " + engine(ui::call_get_safe_area));
        engine(ui::call_get_wireless_display_state);
        engine(() -> ui.call_try_connect_wireless_display_device(TvRouteProvider.TV_NAME));
        engine(() -> ui.call_init_flutter("home"));
        engine(() -> ui.call_show_webview("", 1f));
        engine(() -> ui.call_send_flutter_event("song_finished"));
        // the social UI's side answers on its message channel
        FlutterFragment social = (FlutterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.flutter);
        social.getUiChannel().send("open_profile");
        engine(ui::call_hide_webview);
        engine(ui::call_try_disconnect_wireless_display_device);
        // the camera, granted by the player: the fake camera shows the asset pictures, and the pose
        // model's part is played here: each picture on the pose graph yields 33 landmarks
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        engine(() -> ui.call_open_camera(1, true));
        NormalizedLandmarkList.Builder body = NormalizedLandmarkList.newBuilder();
        for (int i = 0; i < 33; i++) {
            body.addLandmark(NormalizedLandmark.newBuilder().setX(0.5f).setY(i / 40f).setVisibility(0.9f));
        }
        FrameProcessor pose = ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentById(R.id.container), "processor_pose_test");
        pose.getGraph().addPacketCallback("input_image", picture -> pose.getGraph().addPacketToInputStream(
                "pose_landmarks", pose.getPacketCreator().createProto(body.build()), picture.getTimestamp()));
        engine(ui::call_start_match);
        engine(ui::call_set_fake_camera_pic);
        engine(ui::call_close_camera);
        sent().forEach(message -> System.out.println("app -> engine: " + message));
    }
}

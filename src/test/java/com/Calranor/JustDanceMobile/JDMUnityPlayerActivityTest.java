package com.Calranor.JustDanceMobile;

import static com.Calranor.JustDanceMobile.AppHost.engine;
import static com.Calranor.JustDanceMobile.AppHost.launch;
import static com.Calranor.JustDanceMobile.AppHost.sent;
import static com.Calranor.JustDanceMobile.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.rallaria.srp.screenrecord.AppContext;
import com.rallaria.srp.screenrecord.PermissionRequestTask;
import com.unity3d.player.UnityPlayer;

import cast.TvRouteProvider;
import io.flutter.embedding.android.FlutterFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JDMUnityPlayerActivityTest {
    /**
     * Name of the engine object the interface is bound to; every callback string checked below
     * begins with it, for example GameManager.call_back_image_picked().
     */
    private static final String GAME = "GameManager";
    private ActivityController<JDMUnityPlayerActivity> controller;
    private JDMUnityPlayerActivity activity;
    private JDMUnityInterface ui;

    @Before
    public void start() throws Exception {
        controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("jdm://song/42")));
        activity = controller.get();
        ui = engine(() -> JDMUnityInterface.GetInstance(GAME));
    }

    /**
     * Reads the whole scheme_data.txt in the given directory as UTF-8 text; a missing file fails
     * the test with an exception rather than a mismatch.
     */
    private String schemeData(File dir) throws Exception {
        return new String(Files.readAllBytes(new File(dir, "scheme_data.txt").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Newest message sent to the engine, or the empty string while none has been sent, so the
     * contains and endsWith checks polled by until stay false instead of throwing on an empty
     * list.
     */
    private String last() {
        return sent().isEmpty() ? "" : sent().get(sent().size() - 1);
    }

    @Test
    public void startsWithEngineViewCameraAndLaunchRecord() throws Exception {
        // Launch places the UnityPlayer as the first child of R.id.unity and the camera fragment
        // in R.id.container.
        FrameLayout unity = activity.findViewById(R.id.unity);
        assertTrue(unity.getChildAt(0) instanceof UnityPlayer);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Camera2BasicFragment);
        assertNotNull(activity.GetGamePlayManager());
        // The screen recorder is set up at launch, with this activity recorded as its current one.
        assertTrue(AppContext.currentActivity == activity && ScreenRecordAssistant.mScreenRecordMgr != null);
        // The internal and the external files directory both get the same three lines: the
        // cold-start flag, a numeric timestamp and the raw launch URI.
        for (File dir : new File[] {activity.getFilesDir(), activity.getExternalFilesDir(null)}) {
            assertTrue(schemeData(dir).matches("coldStart=true\ntimestamp=\\d+\nrawUri=jdm://song/42"));
        }

        // A link delivered to the running activity counts as a warm start: coldStart becomes false
        // and rawUri becomes the new link.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jdm://song/7")));
        assertTrue(schemeData(activity.getFilesDir()).matches("coldStart=false\ntimestamp=\\d+\nrawUri=jdm://song/7"));
        // An intent without data still rewrites the file, leaving rawUri empty.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertTrue(schemeData(activity.getExternalFilesDir(null)).endsWith("\nrawUri="));
    }

    /**
     * At 360x640 dp and xhdpi's density of 2 the screen is 720x1280 px; with no cutout the safe
     * area is reported as pipe-separated values running from 0|0 out to that full pixel size.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void safeAreaIsTheWholeDisplayWithoutCutout() throws Exception {
        assertEquals("0|0|720|1280", engine(ui::call_get_safe_area));
    }

    @Test
    public void pickedImageIsSavedAsJpegAndItsPathSentBack() throws Exception {
        // Opening the picker starts an ACTION_PICK_IMAGES request for a result, which the shadow
        // holds so the test can answer it.
        engine(ui::call_open_image_picker);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.getAction());
        // A small real 8x6 PNG is written to the cache so the returned URI points at an image that
        // can be decoded.
        File png = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Answering with the PNG's file URI makes the activity store a JPEG copy and send its path
        // to the engine.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The path is the single argument inside call_back_image_picked(...), and the regex keeps
        // only that.
        String path = last().replaceAll(".*call_back_image_picked\\((.*)\\)", "$1");
        // The copy lives in filesDir/picked_images, is named picked_image_ followed by digits and
        // .jpg, and is not empty.
        assertEquals(new File(activity.getFilesDir(), "picked_images").getPath(), new File(path).getParent());
        assertTrue(new File(path).getName().matches("picked_image_\\d+\\.jpg") && new File(path).length() > 0);

        engine(ui::call_open_image_picker);
        // A cancelled pick with no data intent still answers the engine, but with nothing between
        // the parentheses.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(GAME + ".call_back_image_picked()", last());
    }

    /**
     * Writes the text as UTF-8 to a cache file of that name, replacing any earlier content, and
     * returns the file.
     */
    private File file(String name, String content) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void galleryCopiesTakeTheNextFreeNumber() throws Exception {
        // Occupying JustDance_0000.jpg in the gallery folder forces the next save to take the next
        // free number.
        File gallery = new File(JDMUnityInterface.GALLERY_PATH);
        File taken = new File(gallery, "JustDance_0000.jpg");
        gallery.mkdirs();
        Files.write(taken.toPath(), new byte[] {1});
        String photo = file("shot.jpg", "photo").getPath();

        engine(() -> ui.call_save_to_gallery(photo));
        // The save answers the engine later, so the test polls until a save_to_gallery callback is
        // the newest message.
        until(() -> last().contains("save_to_gallery"));
        // Argument 1 reports success, and the copy holds the source bytes under the first free
        // name, JustDance_0001.jpg.
        assertEquals(GAME + ".call_back_save_to_gallery(1)", last());
        assertEquals("photo", new String(Files.readAllBytes(new File(gallery, "JustDance_0001.jpg").toPath())));

        // A missing source reports 0; the wait is on the (0) ending because the earlier
        // call_back_save_to_gallery(1) is still the newest message and would satisfy a plain
        // contains check.
        engine(() -> ui.call_save_to_gallery(new File(gallery, "missing.jpg").getPath()));
        until(() -> last().endsWith("(0)"));
        assertEquals(GAME + ".call_back_save_to_gallery(0)", last());

        File video = file("dance.mp4", "video");
        // Numbering is per extension, so JustDance_0000.mp4 is free although 0000.jpg is taken;
        // this entry point moves the video, so the cache file is gone afterwards.
        engine(() -> ui.Unity_Call_Save_To_Gallery(video.getPath()));
        assertEquals("video", new String(Files.readAllBytes(new File(gallery, "JustDance_0000.mp4").toPath())));
        assertFalse(video.exists());
    }

    @Test
    public void videoGoesToTheAlbumThroughTheMediaStore() throws Exception {
        File video = file("album.mp4", "video");
        // At the SDK level the test runs on, the video goes in through a MediaStore insert whose
        // relative path is DCIM/ plus the package name, and the source file is removed.
        assertTrue(engine(() -> JDMUnityInterface.saveVideoToAlbum(activity, video.getPath())));
        assertFalse(video.exists());
        assertEquals("DCIM/com.Calranor.JustDanceMobile", shadowOf(activity.getContentResolver())
                .getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Video.Media.RELATIVE_PATH));

        // before Android Q the first save makes the package's DCIM folder
        File old = file("old.mp4", "old video");
        // SDK_INT is a static final field, so it is swapped reflectively and restored in finally,
        // keeping an exception from leaving later tests on Android P.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertTrue(engine(() -> JDMUnityInterface.saveVideoToAlbum(activity, old.getPath())));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        // On the older path the file is copied into the public DCIM directory, in a folder named
        // after the package, keeping its file name.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        assertEquals("old video", new String(Files.readAllBytes(new File(dcim, "com.Calranor.JustDanceMobile/old.mp4").toPath())));
    }

    @Test
    public void wirelessDisplayStateFollowsTheTv() throws Exception {
        // Before any connection the reported state is 0; connecting by the route name
        // TvRouteProvider exposes makes it 1.
        engine(ui::call_get_wireless_display_state);
        assertEquals(GAME + ".call_back_receive_wireless_display_state(0)", last());

        engine(() -> ui.call_try_connect_wireless_display_device(TvRouteProvider.TV_NAME));
        assertEquals(GAME + ".call_back_receive_wireless_display_state(1)", last());

        // MediaRouter wants the main thread, so the engine posts this one there
        activity.runOnUiThread(() -> activity.GetGamePlayManager().Send_Wireless_Display_DeviceList_To_Unity());
        // The device list is sent as one brace-delimited argument that includes the TV's route
        // name.
        assertTrue(last().matches(GAME + "\\.call_back_receive_wireless_display_device_list\\(\\{.*" + TvRouteProvider.TV_NAME + ".*\\}\\)"));

        engine(ui::call_try_disconnect_wireless_display_device);
        assertEquals(GAME + ".call_back_receive_wireless_display_state(0)", last());

        // When asked through the interface, the device list request opens the system cast settings
        // screen instead of sending a list.
        engine(ui::call_get_wireless_display_device_list);
        assertEquals(Settings.ACTION_CAST_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // a destroyed activity no longer follows the router
        controller.pause().stop().destroy();
        // Messages are counted before the TV route is selected again, so any reply from the
        // destroyed activity would show up as growth.
        int before = sent().size();
        activity.runOnUiThread(() -> androidx.mediarouter.media.MediaRouter.getInstance(activity).getRoutes().stream()
                .filter(route -> TvRouteProvider.TV_NAME.equals(route.getName())).forEach(route -> route.select()));
        // Idling the main looper runs the posted selection and every callback it triggers before
        // the counts are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, sent().size());
    }

    @Test
    public void socialOverlayShowsOverTheEngineAndCarriesMessagesBothWays() throws Exception {
        View engineView = ((FrameLayout) activity.findViewById(R.id.unity)).getChildAt(0);
        FrameLayout main = activity.findViewById(R.id.main);
        // Showing the overlay makes the engine view INVISIBLE (not GONE), paints R.id.main white
        // and shows the FlutterFragment in R.id.flutter; the hiding lands later, hence the until.
        engine(() -> ui.call_init_flutter("home"));
        engine(() -> ui.call_show_webview("", 1f));
        until(() -> engineView.getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, engineView.getVisibility());
        assertEquals(0xffffffff, ((ColorDrawable) main.getBackground()).getColor());
        FlutterFragment social = (FlutterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.flutter);
        assertTrue(social.isVisible());

        // Events from the engine appear as the text of the fragment's view, and a message on its
        // UI channel comes back as call_back_webview_action with the message as its argument.
        engine(() -> ui.call_send_flutter_event("song_finished"));
        assertEquals("song_finished", ((TextView) social.getView()).getText().toString());
        social.getUiChannel().send("open_profile");
        assertEquals(GAME + ".call_back_webview_action(open_profile)", last());

        // Pausing shows the engine view again; resuming hides it once more, but only after a
        // delay, so the test waits.
        controller.pause();
        assertEquals(View.VISIBLE, engineView.getVisibility());
        controller.resume();
        until(() -> engineView.getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, engineView.getVisibility());

        // Hiding the overlay takes effect at once: the engine view is visible, the background is
        // black again and R.id.flutter has no children left.
        engine(ui::call_hide_webview);
        assertEquals(View.VISIBLE, engineView.getVisibility());
        assertEquals(0xff000000, ((ColorDrawable) main.getBackground()).getColor());
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.flutter)).getChildCount());

        // hidden while the resume waits for the engine view to show: it stays shown
        engine(() -> ui.call_show_webview("", 1f));
        until(() -> engineView.getVisibility() == View.INVISIBLE);
        View unity = activity.findViewById(R.id.unity);
        // Making R.id.unity invisible between pause and resume leaves the resume waiting for it to
        // show; the overlay is hidden during that wait, and the view is shown only afterwards.
        controller.pause();
        unity.setVisibility(View.INVISIBLE);
        controller.resume();
        engine(ui::call_hide_webview);
        unity.setVisibility(View.VISIBLE);
        // The wait runs on the thread held in the unityShownWaiter field; joining it for at most 5
        // seconds and then idling the main looper lets whatever it posted run before checking that
        // the engine view stayed visible.
        ReflectionHelpers.<Thread>getField(activity, "unityShownWaiter").join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, engineView.getVisibility());
    }

    @Test
    public void activityAndPermissionResultsReachTheScreenRecorder() throws Exception {
        // A listener of -1 sends recorder results to the engine as
        // SRMessageReceiver.onRecordResult messages.
        ScreenRecordAssistant.setScreenRecordListener(-1L);
        // the answer to the recorder's screen-capture consent (request 111)
        activity.onActivityResult(111, Activity.RESULT_CANCELED, null);
        // A refused consent is reported with errorCode -15 in the JSON argument.
        assertTrue(last().matches("SRMessageReceiver\\.onRecordResult\\(.*\"errorCode\":-15.*\\)"));

        List<String> answers = new ArrayList<>();
        // Running the task requests RECORD_AUDIO from this activity; the activity hands the result
        // to the recorder, whose callback records the permission as granted.
        new PermissionRequestTask(activity, (permission, granted) -> answers.add(permission + " " + granted), Manifest.permission.RECORD_AUDIO).run();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO + " true"), answers);
    }
}

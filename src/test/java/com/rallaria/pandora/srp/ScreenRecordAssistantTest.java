/*
 * Drives the screen-recording facade ScreenRecordAssistant from a FragmentActivity under
 * Robolectric and checks what it reports through the listener, which appends each result as an
 * "eventId code payload" string. attach() first resets the static state the SDK keeps between
 * calls: ConfigCache values, the ScreenRecordManager singleton, the open permission dialog, and
 * RecorderTypeMgr's start and status flags. It then sets up the activity, initialises recording on
 * it and installs the listener, so each test starts idle. Calls behind the licence gate are
 * expected to come back as -1000 auth fail events, while panel and dialog behaviour is reached
 * through ScreenRecordManager directly.
 */
package com.rallaria.pandora.srp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.nsr.ScreenRecordMgr;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.srp.screenrecord.AndroidLogPrinter;
import com.rallaria.srp.screenrecord.AppContext;
import com.rallaria.srp.screenrecord.BitrateSettings;
import com.rallaria.srp.screenrecord.ConfigCache;
import com.rallaria.srp.screenrecord.ConsoleView;
import com.rallaria.srp.screenrecord.Event;
import com.rallaria.srp.screenrecord.ExpandDialog;
import com.rallaria.srp.screenrecord.FallbackRecordMgr;
import com.rallaria.srp.screenrecord.MovableClickFloatPanel;
import com.rallaria.srp.screenrecord.MovableFloatPanel;
import com.rallaria.srp.screenrecord.PermissionRequestTask;
import com.rallaria.srp.screenrecord.RecordStatusBus;
import com.rallaria.srp.screenrecord.ResUtil;
import com.rallaria.srp.screenrecord.RuntimePermissionDialog;
import com.rallaria.srp.screenrecord.ScreenRecordManager;
import com.rallaria.srp.screenrecord.StatusCallback;
import com.rallaria.srp.screenrecord.StatusEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The SDK's jobs run as the game runs them: Game, a FragmentActivity, plays the game activity and
 * calls ScreenRecordAssistant. Gated jobs are tried behind the licence gate, at the part the facade
 * calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordAssistantTest {
    /** The game's activity hands permission results to the SDK, as the app's activity does. */
    public static class Game extends FragmentActivity {
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // super runs first so the FragmentActivity still handles the result itself; the SDK
            // then receives the same arrays.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            ScreenRecordAssistant.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Listener output in arrival order, one "eventId code payload" string per result.
     */
    private final List<String> events = new ArrayList<>();
    private ActivityController<Game> controller;
    private Activity game;

    @Before
    public void attach() {
        // ConfigCache is static, so it is emptied here and again after each test to keep settings
        // from carrying over.
        ConfigCache.values.clear();
        ScreenRecordManager.instance = null;
        RuntimePermissionDialog.current = null;
        // Ending any open start and then reporting status 2 with code 0 leaves RecorderTypeMgr
        // idle, so the first toggleVideoStart in a test passes.
        RecorderTypeMgr.toggleVideoEnd();
        RecorderTypeMgr.updateRecordStatus(2, 0);
        // Lifecycle broadcasts stay off during setup so activity callbacks do not land in events.
        ScreenRecordAssistant.setLifeCycleBroadcastEnable(false);
        controller = Robolectric.buildActivity(Game.class).setup();
        game = controller.get();
        ScreenRecordAssistant.initScreenRecord(game);
        ScreenRecordAssistant.setScreenRecordListener((eventId, code, payload) -> events.add(eventId + " " + code + " " + payload));
    }

    @After
    public void leaveNoSettings() {
        ConfigCache.values.clear();
    }

    /**
     * Looks up a child of root by the id that ResUtil resolves for the given resource name.
     */
    private View find(View root, String name) {
        return root.findViewById(ResUtil.getViewId(game, name));
    }

    /**
     * Newest listener result; throws if nothing has been reported yet.
     */
    private String last() {
        return events.get(events.size() - 1);
    }

    @Test
    public void attachPicksTheRecorderFollowsTheGameAndShowsTheConsoleOnDebug() throws Exception {
        // Without the debug file or high performance, init picks FallbackRecordMgr and creates no
        // console overlay.
        assertTrue(ScreenRecordAssistant.mScreenRecordMgr instanceof FallbackRecordMgr);
        assertNull(ScreenRecordManager.getInstance().overlayView);

        // A second init, as after the game activity is recreated, replaces the lifecycle callbacks.
        ScreenRecordAssistant.initScreenRecord(game);
        ScreenRecordAssistant.setScreenRecordListener((eventId, code, payload) -> events.add(eventId + " " + code + " " + payload));
        ScreenRecordAssistant.setLifeCycleBroadcastEnable(true);
        // With broadcasts on, pause and resume reach the listener as event 5 with codes 3 and 2;
        // getting exactly two entries shows the callbacks of the first init were replaced, not
        // added to.
        controller.pause().resume();
        assertEquals(List.of("5 3 onActivityPaused", "5 2 onActivityResumed"), events);

        // A debug config file in the recorder's external cache folder, together with high
        // performance, makes the next init choose ScreenRecordMgr and open the console overlay;
        // the file is removed afterwards.
        File debug = new File(game.getExternalCacheDir(), "GameJoyRecorder/pixrecord_debug.cfg");
        assertTrue(debug.getParentFile().mkdirs() && debug.createNewFile());
        ScreenRecordAssistant.enableHighPerformance(true);
        ScreenRecordAssistant.initScreenRecord(game);
        assertNotNull(ScreenRecordManager.getInstance().overlayView);
        assertTrue(ScreenRecordAssistant.mScreenRecordMgr instanceof ScreenRecordMgr);
        debug.delete();
    }

    @Test
    public void resultsReachTheGameListenerAndTheEngine() {
        // dispatchResult passes event, code and payload to the listener unchanged; event 1 with
        // 1002 marks a recording, and event 2 with -911 ends it.
        ScreenRecordAssistant.mScreenRecordMgr.dispatchResult(1, 1002, "{\"rts\":5}");
        assertEquals("1 1002 {\"rts\":5}", last());
        assertTrue(ScreenRecordAssistant.isRecording());
        ScreenRecordAssistant.mScreenRecordMgr.dispatchResult(2, -911, "onStopFail");
        assertFalse(ScreenRecordAssistant.isRecording());

        // With -1 as the listener, results go to the engine instead, and the message carrying the
        // result as JSON is looked for in the log under tag UnitySendMessage.
        ScreenRecordAssistant.setScreenRecordListener(-1);
        ScreenRecordAssistant.mScreenRecordMgr.dispatchResult(4, 0, "");
        assertTrue(ShadowLog.getLogsForTag("UnitySendMessage").stream().anyMatch(log -> log.msg.equals(
                "SRMessageReceiver.onRecordResult({\"eventID\":4,\"errorCode\":0,\"extraInfo\":\"\"})")));
    }

    @Test
    public void aStartOrShowPassesOnlyWhileNothingIsOpenUnlessTheLastStartFailed() {
        // Trace: the first start passes, and a second is refused while it is open. Status 1 with
        // -15 lets the next start through. Status 1 with 1002 keeps it open, so another start is
        // refused.
        assertTrue(RecorderTypeMgr.toggleVideoStart());
        assertFalse(RecorderTypeMgr.toggleVideoStart());
        RecorderTypeMgr.updateRecordStatus(1, -15);
        assertTrue(RecorderTypeMgr.toggleVideoStart());
        RecorderTypeMgr.updateRecordStatus(1, 1002);
        assertFalse(RecorderTypeMgr.toggleVideoStart());
        // An end passes only once, and recording holds until status 2 arrives with code 1000.
        assertTrue(RecorderTypeMgr.toggleVideoEnd());
        assertFalse(RecorderTypeMgr.toggleVideoEnd());
        assertTrue(RecorderTypeMgr.isRecording());
        RecorderTypeMgr.updateRecordStatus(2, 1000);
        assertFalse(RecorderTypeMgr.isRecording());
    }

    @Test
    public void theLicenceGateRefusesEveryGatedCall() {
        // Each gated call fails in its own way (false, -1000, 0), and the listener gets -1000 auth
        // fail events, with requestSDKPermission's own id 9 echoed; the refused dialog never
        // shows.
        ScreenRecordAssistant.showRecorderDialog(0.5f, 0.5f);
        assertFalse(ScreenRecordAssistant.startRecorder());
        assertEquals(-1000, ScreenRecordAssistant.checkSDKPermission("CAMERA"));
        assertEquals(0, ScreenRecordAssistant.getFreeDiskSpace());
        ScreenRecordAssistant.requestSDKPermission(9, "CAMERA");
        assertEquals(List.of("6 -1000 auth fail", "1 -1000 auth fail", "6 -1000 auth fail", "9 -1000 auth fail"), events);
        assertFalse(ScreenRecordAssistant.isRecorderDialogShow());
    }

    @Test
    public void thePanelShowsWhereAskedAndTakesLockRedDotAndTip() throws Exception {
        ScreenRecordManager manager = ScreenRecordManager.getInstance();
        // setPanelPosition bypasses the gate; the panel sizes to its content and reports the
        // requested percentages back within 0.05.
        manager.setPanelPosition(game, true, 0.5f, 0.25f);
        MovableFloatPanel panel = manager.panel;
        assertTrue(ScreenRecordAssistant.isRecorderDialogShow());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, panel.getWindowParams().width);
        JSONObject position = new JSONObject(ScreenRecordAssistant.getRecorderDialogPositionPercent());
        assertEquals(0.5, position.getDouble("x"), 0.05);
        assertEquals(0.25, position.getDouble("y"), 0.05);

        ScreenRecordAssistant.lockRecorderPosition();
        assertTrue(panel.positionLocked);
        ScreenRecordAssistant.unLockRecorderPosition();
        assertFalse(panel.positionLocked);

        ScreenRecordAssistant.updateRedDot(true);
        // The red dot is updated on the main looper, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, panel.clickListener.redDot.getVisibility());

        // The storage warning appears as the panel's visible tip text.
        ScreenRecordAssistant.notifySpaceNotEnough();
        assertEquals("Not enough storage space", panel.clickListener.hintText.getText().toString());
        assertEquals(View.VISIBLE, panel.clickListener.hintText.getVisibility());

        RecorderTypeMgr.toggleVideoStart();
        // Closing works even with a start open, and the closed panel reports position -1,-1.
        ScreenRecordAssistant.closeRecorderDialog();
        assertFalse(ScreenRecordAssistant.isRecorderDialogShow());
        assertEquals("{\"x\":-1.0, \"y\":-1.0}", ScreenRecordAssistant.getRecorderDialogPositionPercent());
    }

    @Test
    public void theExpandDialogButtonsReachTheRecorderAndTheGame() {
        // The consent activity is registered with the package manager so btn_record can start it
        // for a result.
        Intent consent = ((MediaProjectionManager) game.getSystemService(Activity.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(consent.getComponent());
        // Scale 1.5 widens the dialog background to 280 dp times 1.5, which is 420 px at a density
        // of 1; the width is compared within 1 px.
        ScreenRecordAssistant.scaleRecorderDialog(1.5f, 1f);
        ScreenRecordManager manager = ScreenRecordManager.getInstance();
        manager.setPanelPosition(game, true, 0.5f, 0.5f);
        // Tapping record_layout swaps the panel for the expand dialog, and the panel reference
        // becomes null.
        find(manager.panel.containerView, "record_layout").performClick();
        ExpandDialog dialog = manager.overlayPanel;
        assertNull(manager.panel);
        assertFalse(dialog.isHidden);
        View background = find(dialog.containerView, "background");
        assertEquals(Math.round(280 * 1.5f * game.getResources().getDisplayMetrics().density), background.getLayoutParams().width, 1);

        // The video manager button reports event 4, code 0 and an empty payload; the UI control
        // button reports event 7 with payload 0 and turns isUIControlStatus false.
        find(dialog.containerView, "btn_videomanager").performClick();
        assertEquals("4 0 ", last());
        find(dialog.containerView, "btn_ui_control").performClick();
        assertEquals("7 0 0", last());
        assertFalse(ScreenRecordAssistant.isUIControlStatus());
        // Back hides the dialog and shows the panel again, and a new tap brings a dialog back.
        find(dialog.containerView, "ic_back").performClick();
        assertTrue(dialog.isHidden);
        assertFalse(manager.panel.isHidden);
        find(manager.panel.containerView, "record_layout").performClick();
        dialog = manager.overlayPanel;

        // Record only asks for screen-capture consent with request code 111 and reports nothing.
        // The 1002 status on RecordStatusBus then hides the dialog and puts the panel in RECORDING
        // with its timer at 00:00.
        find(dialog.containerView, "btn_record").performClick();
        assertEquals(List.of(), events.subList(2, events.size()));
        assertEquals(111, shadowOf(game).getNextStartedActivityForResult().requestCode);
        RecordStatusBus.dispatch(new StatusEvent("RecordStatus", null), 1002, Event.EventRank.NORMAL);
        assertTrue(dialog.isHidden);
        assertEquals(MovableFloatPanel.PanelState.RECORDING, manager.panel.state);
        TextView hint = manager.panel.clickListener.hintText;
        assertEquals("00:00", hint.getText().toString());

        // A tap while recording moves the panel to ENCODING and shows the progress wheel.
        find(manager.panel.containerView, "record_layout").performClick();
        assertEquals(MovableFloatPanel.PanelState.ENCODING, manager.panel.state);
        assertEquals(View.VISIBLE, manager.panel.clickListener.progressWheel.getVisibility());
    }

    @Test
    public void thePanelLeavesEncodingOnceTheFileIsWrittenAndTheNextTapReopensIt() {
        ScreenRecordManager manager = ScreenRecordManager.getInstance();
        // startRecording shows the panel directly, so one tap reaches ENCODING.
        manager.startRecording(game);
        MovableFloatPanel panel = manager.panel;
        find(panel.containerView, "record_layout").performClick();
        assertEquals(MovableFloatPanel.PanelState.ENCODING, panel.state);
        // Status 1000 with the written file's path is handled on the main looper. After idling,
        // the panel is DONE and the wheel is gone, and the next tap resets it to INIT.
        RecordStatusBus.dispatch(new StatusEvent("RecordStatus", null), 1000, Event.EventRank.NORMAL, "/video.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MovableFloatPanel.PanelState.DONE, panel.state);
        assertEquals(View.GONE, panel.clickListener.progressWheel.getVisibility());
        find(panel.containerView, "record_layout").performClick();
        assertEquals(MovableFloatPanel.PanelState.INIT, panel.state);
    }

    @Test
    public void eachSetterWritesTheKeyTheRecorderReads() {
        // For orientation 1, the 600 set with quality 1 comes first in getVideoQuality, and
        // orientation 2 swaps the pair.
        ScreenRecordAssistant.setScreenResolution(1080, 1920);
        ScreenRecordAssistant.setVideoOrientation(1);
        ScreenRecordAssistant.setVideoQuality(1);
        ScreenRecordAssistant.setVideoQuality(1, 600);
        assertArrayEquals(new int[]{600, 1064}, ScreenRecordAssistant.getVideoQuality());
        ScreenRecordAssistant.setVideoOrientation(2);
        assertArrayEquals(new int[]{1064, 600}, ScreenRecordAssistant.getVideoQuality());

        // Level 1 keeps its 3,000,000, but the 30,000,000 asked for level 2 is not stored, leaving
        // it at 2,500,000.
        ScreenRecordAssistant.setVideoBitrate(1, 3_000_000);
        ScreenRecordAssistant.setVideoBitrate(2, 30_000_000);
        assertEquals(3_000_000, BitrateSettings.getBitrate(1));
        assertEquals(2_500_000, BitrateSettings.getBitrate(2));

        // 60 is stored and 200 is not, so key 100025 reads 60; the 30 is only the default for an
        // unset key.
        ScreenRecordAssistant.setFrameRate(60);
        ScreenRecordAssistant.setFrameRate(200);
        assertEquals(60, ConfigCache.getInt(100025, 30));
        ScreenRecordAssistant.setWatermark("logo", 0.1f, 0.2f);
        assertEquals("logo", ConfigCache.getString(100018));
        // A cover compression of 5 reads back as 1.
        ScreenRecordAssistant.setCoverCompression(5f);
        assertEquals(1f, ConfigCache.getFloat(103209, 0), 0);
        ScreenRecordAssistant.enableActivityLayer(true);
        assertTrue(ConfigCache.getBoolean(100023, false));
    }

    @Test
    public void permissionsAreAskedAndAnsweredAndStorageIsMeasuredAndCleaned() throws Exception {
        List<String> answers = new ArrayList<>();
        StatusCallback callback = (permission, granted) -> answers.add(permission + " " + granted);
        // The request goes to the activity and opens the SDK's runtime dialog; the answer routed
        // through the SDK closes and clears that dialog and reports RECORD_AUDIO as granted.
        new PermissionRequestTask(game, callback, Manifest.permission.RECORD_AUDIO).run();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        RuntimePermissionDialog dialog = RuntimePermissionDialog.current;
        ScreenRecordAssistant.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(dialog.destroyed);
        assertNull(RuntimePermissionDialog.current);
        // CAMERA is already granted, so it is reported true even though the later result says
        // denied.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        new PermissionRequestTask(game, callback, Manifest.permission.CAMERA).run();
        ScreenRecordAssistant.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO + " true", Manifest.permission.CAMERA + " true"), answers);

        // The activity still holds the first request open, since its answer went to the SDK alone;
        // Android answers a new request at once with empty arrays, and its dialog is hidden.
        new PermissionRequestTask(game, callback, Manifest.permission.ACCESS_FINE_LOCATION).run();
        // The new request is reported as permission not found with false, and the window manager
        // holds a single view.
        assertEquals("permission not found false", answers.get(2));
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews().size());

        // The stats are 1000 blocks, 600 free and 500 available. Free space uses the 500 available
        // blocks of 4096 bytes, 2,048,000 bytes, which whole-MB integer division turns into 1.
        ShadowStatFs.registerStats(game.getExternalFilesDir(null), 1000, 600, 500);
        assertEquals(500L * 4096 / (1024 * 1024), ResUtil.getFreeDiskSpaceMB());

        File root = game.getExternalFilesDir("GameJoyRecorder");
        File clip = new File(root, "CutMerge/old/a.mp4");
        File video = new File(root, "ManualScreenRecord/b.mp4");
        // Both files are created empty: a clip in a subfolder of CutMerge and a video in
        // ManualScreenRecord.
        assertTrue(clip.getParentFile().mkdirs() && clip.createNewFile() && video.getParentFile().mkdirs() && video.createNewFile());
        // Two days keep what is younger.
        assertTrue(clip.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
        // The three-day-old clip goes and the fresh video stays. With 0 everything goes, including
        // the emptied old folder, but the CutMerge folder itself remains.
        ScreenRecordAssistant.cleanWorkFolders(2);
        assertTrue(!clip.exists() && video.exists());
        ScreenRecordAssistant.cleanWorkFolders(0);
        assertFalse(clip.getParentFile().exists() || video.exists());
        assertTrue(new File(root, "CutMerge").isDirectory());
    }

    @Test
    public void framesComingFasterThanTheAskedRateAreDropped() throws Exception {
        // At 2 frames a second, a frame within 500 ms of the last kept one is dropped. The first
        // sleep puts 510 ms behind any earlier frame, so this one is kept; 50 ms later one is
        // dropped; 460 ms after that, 510 since the kept frame, one is kept again.
        Thread.sleep(510);
        assertFalse(ScreenRecordAssistant.isNeedToDropFrame(2));
        Thread.sleep(50);
        assertTrue(ScreenRecordAssistant.isNeedToDropFrame(2));
        Thread.sleep(460);
        assertFalse(ScreenRecordAssistant.isNeedToDropFrame(2));
    }

    /** A recording that cannot leave its TMP folder is reported where it is. */
    @Test
    public void theHighPerformanceRecordingIsReportedWhereItsFileIs() throws Exception {
        // High performance plus a fresh init selects ScreenRecordMgr, and the listener is set
        // again after that init.
        ScreenRecordAssistant.enableHighPerformance(true);
        ScreenRecordAssistant.initScreenRecord(game);
        ScreenRecordAssistant.setScreenRecordListener((eventId, code, payload) -> events.add(eventId + " " + code + " " + payload));
        // recordType 2 is set only while the path is built and the callback runs, then put back to
        // 0.
        IRecorderProtocol.recordType = 2;
        String tmp = PathUtil.createVideoFilePathTmp(2);
        // Alongside the TMP file, a file named taken is made in the folder the path names without
        // its TMP part; the payload's dest must still be the TMP path.
        File taken = new File(tmp.replace("TMP" + File.separator, ""), "taken");
        assertTrue(new File(tmp).createNewFile() && taken.getParentFile().mkdirs() && taken.createNewFile());
        ScreenRecordAssistant.mScreenRecordMgr.recordListener.onRecord(2, 1000, tmp);
        IRecorderProtocol.recordType = 0;
        assertEquals(tmp, new JSONObject(last().substring("2 1000 ".length())).getString("dest"));
    }

    @Test
    public void licenceKeyAndInfo() throws Exception {
        // Setting a key returns nonzero, yet after logout the gate still refuses with -1000.
        assertNotEquals(0, ScreenRecordAssistant.pxaSetSecretKey("0123456789abcdef"));
        assertFalse(ScreenRecordAssistant.pxaGetSdkVersion().isEmpty());
        ScreenRecordAssistant.pxaLogout();
        assertEquals(-1000, ScreenRecordAssistant.checkSDKPermission("CAMERA"));
        assertEquals("7.0.1", ScreenRecordAssistant.getSDKVersion());
        // Device info is JSON holding the system SDK level, the model and the SDK version.
        JSONObject info = new JSONObject(ScreenRecordAssistant.getDeviceInfo());
        assertEquals(Build.VERSION.SDK_INT, info.getInt("SystemVersion"));
        assertEquals(Build.MODEL, info.getString("DeviceType"));
        assertEquals("7.0.1", info.getString("SdkVersion"));
    }

    @Test
    public void theConsoleOpensAndItsControlsAct() {
        // showConsole creates the overlay, and its toggle button opens the scroll container.
        ScreenRecordAssistant.showConsole();
        ConsoleView console = ScreenRecordManager.getInstance().overlayView;
        assertEquals(View.VISIBLE, console.toggleButton.getVisibility());
        console.toggleButton.performClick();
        assertEquals(View.VISIBLE, console.scrollContainer.getVisibility());

        ((RadioGroup) console.findViewById(R.id.log_level_radio_group)).check(R.id.log_level_error);
        // Choosing error sets the level mask to 48 (16|32); choosing info sets 60, which contains
        // those same two bits.
        assertEquals(16 | 32, AndroidLogPrinter.INSTANCE.level);
        ((RadioGroup) console.findViewById(R.id.log_level_radio_group)).check(R.id.log_level_info);
        assertEquals(60, AndroidLogPrinter.INSTANCE.level);
        RadioGroup quality = console.findViewById(R.id.quality_radio_group);
        // The fourth quality button stores 3 under key 100001, whose default when unset is 2.
        quality.check(quality.getChildAt(3).getId());
        assertEquals(3, ConfigCache.getInt(100001, 2));

        // These three buttons go through the gate, and each ends in a -1000 auth fail event, with
        // ids 6, 1000 and 1001.
        console.findViewById(R.id.btn_open_float_window).performClick();
        console.findViewById(R.id.btn_request_album_permission).performClick();
        console.findViewById(R.id.btn_request_microphone_permission).performClick();
        assertEquals(List.of("6 -1000 auth fail", "1000 -1000 auth fail", "1001 -1000 auth fail"), events);
        // The close button removes a panel that was shown directly, even with a start open.
        ScreenRecordManager.getInstance().showPanel(game, false);
        RecorderTypeMgr.toggleVideoStart();
        console.findViewById(R.id.btn_close_float_window).performClick();
        assertNull(ScreenRecordManager.getInstance().panel);

        // Close removes the console overlay.
        console.findViewById(R.id.btn_close).performClick();
        assertNull(ScreenRecordManager.getInstance().overlayView);
    }

    /**
     * A panel the user closed is made again on the next show; without an activity, a position past
     * the screen's end keeps the panel on screen.
     */
    @Test
    public void aClosedPanelIsMadeAgainAndAFarPositionStaysOnScreen() {
        ScreenRecordManager manager = ScreenRecordManager.getInstance();
        manager.setPanelPosition(game, true, 0.5f, 0.5f);
        MovableFloatPanel closed = manager.panel;
        // The panel's hide task, run on the main thread, closes it, and the next showPanel builds
        // a new panel instead of reusing it.
        closed.runOnMain(closed.hideTask);
        manager.showPanel(game, false);
        MovableFloatPanel panel = manager.panel;
        assertNotSame(closed, panel);
        assertTrue(panel.shown);

        Activity current = AppContext.currentActivity;
        // With no current activity, a point at 200% of the screen is clamped to the panel's width
        // and height less its measured size; the activity is restored right after.
        AppContext.currentActivity = null;
        Point far = MovableClickFloatPanel.computeClampedPoint(panel, 2f, 2f);
        AppContext.currentActivity = current;
        assertEquals(new Point(panel.width - panel.containerView.getMeasuredWidth(),
                panel.height - panel.containerView.getMeasuredHeight()), far);
    }
}

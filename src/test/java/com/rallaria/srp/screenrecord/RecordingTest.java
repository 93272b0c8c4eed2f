/*
 * Drives the screen recorder end to end under Robolectric, standing in for the device around it.
 * setUp resets shared static recorder state and registers fake encoders that copy input to output.
 * It then builds an activity, initialises the assistant and turns every listener report into an
 * "id code payload" string on a queue. Each test calls prepareRecordEnv, answers the consent
 * request with a stub projection binder, starts ScreenRecordService by hand when that path uses
 * it, and pushes frames into whichever encoder owns the codec. stopped() registers the output file
 * with the metadata shadow, stops the recording, delivers the stop to the service and checks the
 * final report and file.
 */
package com.rallaria.srp.screenrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.nsr.ScreenRecordMgr;
import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.RecorderTypeMgr;
import com.rallaria.pandora.srp.ScreenRecordAssistant;
import com.rallaria.pandora.srp.media.record.ScreenRecordService;
import com.rallaria.pandora.srp.util.RecordControllerActivity;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Recordings run as the game runs them, behind the licence gate at the recorder that startRecorder
 * would call. The test plays the device: it grants the capture consent, runs the service as the
 * system would, and feeds the fake codecs with the frames the display would give.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Reports arrive on recorder threads, so next() waits on this blocking queue for up to five
     * seconds per report, taking them in arrival order.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private ActivityController<Activity> game;
    private Activity activity;
    private IRecorderProtocol manager;

    /** The system's consent token. */
    static class Projection extends IMediaProjection.Stub {
        /**
         * Only canProjectVideo and isValid answer true; audio and secure video are refused, and
         * callbacks, cookies and task ids are ignored or left at null and -1.
         */
        @Override public void start(IMediaProjectionCallback callback) {}
        @Override public void stop() {}
        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) {}
        @Override public void unregisterCallback(IMediaProjectionCallback callback) {}
        @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {}
        @Override public void setTaskId(int id) {}
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int id) {}
    }

    @Before
    public void setUp() {
        // Static state outlives a test in the same JVM, so the config cache, the service's
        // recorder and the recorder status are reset before each test.
        ConfigCache.values.clear();
        RecordService.recorder = null;
        RecorderTypeMgr.updateRecordStatus(2, 0);
        // 4096-byte input and output buffers with a transform that copies each input buffer into
        // the output, so whatever frames() queues comes out as encoded bytes and makes the written
        // file grow.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder("video/avc", copy);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", copy);
        // Also lists an AAC encoder with 44100 Hz mono mp4a-latm capabilities in the shadow codec
        // list, besides the encoder registered by type just above.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1)).build()).build());
        game = Robolectric.buildActivity(Activity.class).setup();
        activity = game.get();
        ScreenRecordAssistant.initScreenRecord(activity);
        // Each report becomes "id code payload", so tests can compare prefixes; an empty payload
        // leaves a trailing space, as in "1 -19 ".
        ScreenRecordAssistant.setScreenRecordListener((OnRecordListener) (id, code, payload) -> results.add(id + " " + code + " " + payload));
        manager = ScreenRecordAssistant.mScreenRecordMgr;
        // Registers the consent activity with the shadow package manager so the capture intent
        // resolves when prepareRecordEnv starts it for a result.
        Intent consent = ((MediaProjectionManager) activity.getSystemService(Activity.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(consent.getComponent());
    }

    /**
     * The stub binder goes under the extra key MediaProjectionManager.getMediaProjection reads, so
     * this result data yields a MediaProjection backed by Projection.
     */
    private static Intent consentData() {
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Projection());
        return new Intent().putExtras(extras);
    }

    /** The user grants the consent screen that prepareRecordEnv opened; returns the service start. */
    private Intent consentGiven() {
        // The consent request must have gone out with request code 111, and the result is handed
        // back with the same code.
        assertEquals(111, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        ScreenRecordAssistant.onActivityResult(111, Activity.RESULT_OK, consentData());
        // The caller builds the service from this intent; the texture and surface tests ignore it
        // and later pass null to stopped().
        return nextService();
    }

    private Intent nextService() {
        // getNextStartedService removes and returns the oldest unread service intent, or null when
        // none is left, so successive calls see the start and then the stop request.
        return shadowOf((Application) activity.getApplicationContext()).getNextStartedService();
    }

    /** A texture recording on the game's shared context, started and handed texture 7. */
    private void textureRecordingStarted() throws InterruptedException {
        // Capture source 1 on the game's shared render context, prepared as type 1; the start
        // report must arrive before texture 7 at 64x64 is handed to the recorder.
        ScreenRecordAssistant.setCaptureSource(1);
        ScreenRecordAssistant.setShareRenderContext();
        manager.prepareRecordEnv(1);
        consentGiven();
        assertTrue(next().startsWith("1 1002 "));
        ScreenRecordAssistant.setCaptureTexture(7, 64, 64);
    }

    private String next() throws InterruptedException {
        // Returning "none" instead of null makes a missing report fail the assertion that follows
        // instead of throwing a NullPointerException.
        String result = results.poll(5, TimeUnit.SECONDS);
        return result == null ? "none" : result;
    }

    /** The display's frames, as the codec would encode them, once the encoder thread has started it. */
    private static void frames(BaseEncoder encoder, int count) throws InterruptedException {
        // Stops after count frames or 100 tries; each try waits up to 10 ms for a buffer and then
        // sleeps 40 ms, so a call gives up after about 100 × 50 ms = 5 s.
        for (int i = 0, tries = 0; i < count && tries < 100; tries++) {
            // Read afresh on each try, because the encoder thread creates and starts the codec on
            // its own schedule after the test begins feeding.
            MediaCodec codec = encoder.mediaCodec;
            int index;
            try {
                index = codec == null ? -1 : codec.dequeueInputBuffer(10000);
            } catch (IllegalStateException notStarted) {
                index = -1;
            }
            if (index >= 0) {
                // Four fixed bytes followed by the frame index; the index advances only when a
                // buffer was actually queued.
                codec.getInputBuffer(index).put(new byte[]{0, 0, 0, 1, (byte) i++});
                // Presentation time in microseconds, taken from System.nanoTime.
                codec.queueInputBuffer(index, 0, 5, System.nanoTime() / 1000, 0);
            }
            Thread.sleep(40);
        }
    }

    /** The platform's reading of the written mp4, for the video info. */
    private static void readable(String path) {
        // Gives the path a 400 ms duration and a 16x9 frame at one second, so reading the recorded
        // file's metadata finds values; this must precede stopRecord, whose report carries the
        // video info.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_DURATION, "400");
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), 1000000, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
    }

    private JSONObject stopped(ServiceController<ScreenRecordService> service) throws Exception {
        readable(manager.recordPath);
        manager.stopRecord(14);
        if (service != null) {
            // Robolectric does not deliver service intents by itself, so the stop intent the
            // manager sent is handed to the service as start id 2; texture and surface recordings
            // pass null and skip this.
            service.withIntent(nextService()).startCommand(0, 2);
        }
        String stop = next();
        assertTrue(stop, stop.startsWith("2 1000 "));
        // substring(7) drops the seven characters of "2 1000 ", leaving the JSON payload.
        JSONObject info = new JSONObject(stop.substring(7));
        assertEquals(manager.recordPath, info.getString("localVideoPath"));
        assertTrue(new File(manager.recordPath).length() > 0);
        return info;
    }

    @Test
    public void recordsTheScreenToAnMp4() throws Exception {
        // RECORD_AUDIO is granted but system audio is off, so the recorder is expected to hold a
        // single encoder.
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ScreenRecordAssistant.setSystemAudioEnable(false);
        manager.prepareRecordEnv(1);
        ServiceController<ScreenRecordService> service = Robolectric.buildService(ScreenRecordService.class, consentGiven()).create().startCommand(0, 1);
        assertTrue(next().startsWith("1 1002 {\"rts\":"));
        assertEquals(1, RecordService.recorder.encoders.size());
        frames((BaseEncoder) service.get().encoder, 10);

        JSONObject info = stopped(service);
        assertEquals(1, info.getInt("type"));
        assertTrue(manager.recordPath.contains("/GameJoyRecorder/ScreenRecord/"));
    }

    /** Threads of the given names waiting to enter a lock. */
    private static long blocked(String... names) {
        // BLOCKED means waiting to enter a monitor; threads with other names or states are not
        // counted.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> List.of(names).contains(t.getName()) && t.getState() == Thread.State.BLOCKED).count();
    }

    /**
     * start() and the capture thread both queue on the lock that start() waits on; the capture
     * thread, queued last, enters first and signals before start() waits.
     */
    @Test
    public void theDisplayIsCreatedWhenTheCaptureThreadSignalsFirst() throws Exception {
        manager.prepareRecordEnv(1);
        Intent start = consentGiven();
        ServiceController<ScreenRecordService> service;
        // Holding LOCK while the service starts makes both the encoder and capture threads block
        // on it; the loop waits up to 500 × 10 ms for both, then leaving the block lets them
        // contend as the test comment describes.
        synchronized (MediaScreenEncoder.LOCK) {
            service = Robolectric.buildService(ScreenRecordService.class, start).create().startCommand(0, 1);
            for (int i = 0; blocked("GR-ScreenEncoder", "GR-ScreenCaptureThread") < 2 && i < 500; i++) {
                Thread.sleep(10);
            }
        }
        assertTrue(next().startsWith("1 1002 "));
        MediaScreenEncoder encoder = (MediaScreenEncoder) service.get().encoder;
        // The virtual display is created on another thread, so this polls for up to 100 × 20 ms.
        for (int i = 0; encoder.virtualDisplay == null && i < 100; i++) {
            Thread.sleep(20);
        }
        assertNotNull(encoder.virtualDisplay);
        frames(encoder, 5);
        stopped(service);
    }

    @Test
    public void refusedConsentAndLowDiskAreAnswered() throws Exception {
        manager.prepareRecordEnv(1);
        // A cancelled consent brings no data; the listener gets the refusal text as its payload.
        ScreenRecordAssistant.onActivityResult(111, Activity.RESULT_CANCELED, null);
        assertEquals("1 -15 user cancel permission request", next());

        // A minimum free space of Integer.MAX_VALUE MB can never be met, so prepareRecordEnv
        // reports -19 with an empty payload and no service intent is sent.
        ScreenRecordAssistant.setMinAvailableSpaceMB(Integer.MAX_VALUE);
        manager.prepareRecordEnv(1);
        assertEquals("1 -19 ", next());
        assertEquals(null, nextService());
    }

    @Test
    public void settingsReachTheRecording() throws Exception {
        // This property, with in-game audio enabled, leads the recording to a WwiseAudioSource,
        // checked further down; it is removed once the stop has been checked.
        RecordSettings.INSTANCE.properties.setProperty("IsSupportGameInnerMusic", "true");
        ScreenRecordAssistant.enableInGameAudio(true);
        // Although 1080x1920 is set, the start intent is expected to carry 720x1280 together with
        // the 6000000 bit rate given for quality 2.
        ScreenRecordAssistant.setScreenResolution(1080, 1920);
        ScreenRecordAssistant.setVideoOrientation(1);
        ScreenRecordAssistant.setVideoQuality(2);
        ScreenRecordAssistant.setVideoBitrate(2, 6000000);
        ScreenRecordAssistant.setFrameRate(60);
        ScreenRecordAssistant.setWatermark("psr_ic_record", 0.1F, 0.1F);
        manager.prepareRecordEnv(2);
        Intent start = consentGiven();
        assertEquals(720, start.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_WIDTH", 0));
        assertEquals(1280, start.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_HEIGHT", 0));
        assertEquals(6000000, start.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_BIT_RATE", 0));
        ServiceController<ScreenRecordService> service = Robolectric.buildService(ScreenRecordService.class, start).create().startCommand(0, 1);
        assertTrue(next().startsWith("1 1002 "));

        MediaScreenEncoder encoder = (MediaScreenEncoder) service.get().encoder;
        assertEquals(60, encoder.frameRate);
        assertTrue(encoder.useScreenCapture);
        assertTrue(encoder.screenCapture.captureThread.watermark.iconWidth > 0);
        assertTrue(((MediaAudioEncoder) RecordService.recorder.encoders.get(1)).source instanceof WwiseAudioSource);
        frames(encoder, 10);
        JSONObject info = stopped(service);
        RecordSettings.INSTANCE.properties.remove("IsSupportGameInnerMusic");
        assertEquals(2, info.getInt("type"));
    }

    @Test
    public void recordsTheGameTexture() throws Exception {
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        textureRecordingStarted();
        // Each onPostRender hands a frame to the texture recorder; after 200 ms its frame queue
        // must be empty again.
        for (int i = 0; i < 3; i++) {
            ScreenRecordAssistant.onPostRender();
        }
        Thread.sleep(200);
        assertTrue(RenderTextureRecorder.frameQueue.isEmpty());
        // Texture and surface recordings keep their encoder on the FallbackRecordMgr rather than
        // on a service, and stop with stopped(null).
        RenderTextureEncoder encoder = (RenderTextureEncoder) ((FallbackRecordMgr) manager).encoder;
        assertEquals(7, encoder.dataFetcher.textureId);
        assertTrue(((MediaAudioEncoder) RecordService.recorder.encoders.get(1)).source instanceof SystemAudioSource);
        frames(encoder, 10);
        stopped(null);
    }

    @Test
    public void vulkanTextureWithoutRendererIsReported() throws Exception {
        // Render API 0 with capture source 1 is expected to fail right after consent with
        // CreateVulkanDisplayFail, leaving no recorder.
        ScreenRecordAssistant.setGameUseRenderAPI(0);
        ScreenRecordAssistant.setCaptureSource(1);
        manager.prepareRecordEnv(1);
        consentGiven();
        assertEquals("1 1003 CreateVulkanDisplayFail", next());
        assertEquals(null, RecordService.recorder);
    }

    @Test
    public void recordsTheGameSurface() throws Exception {
        ScreenRecordAssistant.setCaptureSource(2);
        manager.prepareRecordEnv(1);
        consentGiven();
        assertTrue(next().startsWith("1 1002 "));
        frames(((FallbackRecordMgr) manager).encoder, 10);
        stopped(null);
    }

    @Test
    public void pausesAndResumesWithTheGameActivity() throws Exception {
        manager.prepareRecordEnv(1);
        ServiceController<ScreenRecordService> service = Robolectric.buildService(ScreenRecordService.class, consentGiven()).create().startCommand(0, 1);
        assertTrue(next().startsWith("1 1002 "));
        BaseEncoder encoder = (BaseEncoder) service.get().encoder;
        File file = new File(manager.recordPath);
        frames(encoder, 5);
        // Pausing the activity must pause the recorder: frames fed while paused leave the file
        // length unchanged, and frames fed after resume make it grow.
        game.pause();
        assertTrue(RecordService.recorder.paused);
        long before = file.length();
        frames(encoder, 5);
        assertEquals(before, file.length());
        game.resume();
        frames(encoder, 5);
        assertTrue(file.length() > before);
        stopped(service);
    }

    /**
     * The native recorder starts in its library; the platform then refuses its virtual display,
     * since it holds the projection without a callback or a foreground service (left as written).
     */
    @Test
    public void highPerformanceRecorderGoesThroughItsLibrary() throws Exception {
        // Re-initialising with high performance on replaces the manager, so the listener is set
        // again and the manager re-read before preparing.
        ScreenRecordAssistant.enableHighPerformance(true);
        ScreenRecordAssistant.initScreenRecord(activity);
        ScreenRecordAssistant.setScreenRecordListener((OnRecordListener) (id, code, payload) -> results.add(id + " " + code + " " + payload));
        manager = ScreenRecordAssistant.mScreenRecordMgr;
        assertTrue(manager instanceof ScreenRecordMgr);
        manager.prepareRecordEnv(1);
        // The consent result goes straight to the assistant; this path starts no
        // ScreenRecordService, and a second report beginning "1 -911 " follows the start report.
        ScreenRecordAssistant.onActivityResult(111, Activity.RESULT_OK, consentData());
        assertEquals("1 1002 ", next());
        assertTrue(next().startsWith("1 -911 "));
        readable(manager.recordPath);
        manager.stopRecord(14);
        String stop = next();
        assertTrue(stop, stop.startsWith("2 1000 "));
        assertTrue(new File(new JSONObject(stop.substring(7)).getString("localVideoPath")).exists());
    }

    /** Background music is mixed as 16-bit little-endian samples: 255 and 1 give 128. */
    @Test
    public void backgroundMusicMixesWholeSamples() throws Exception {
        // One-element arrays let the anonymous source store the buffer it filled and reach the
        // encoder built around it.
        final ByteBuffer[] read = new ByteBuffer[1];
        final MediaAudioEncoder[] encoder = new MediaAudioEncoder[1];
        // The fake source is mono with a 2-byte buffer; its single read writes bytes 255 and 0 and
        // sets stopped, so mixAudioLoop does one pass.
        encoder[0] = new MediaAudioEncoder(null, null, new SystemAudioSource() {
            @Override public int getChannelCount() { return 1; }
            @Override public int getBufferSize() { return 2; }
            @Override public int read(ByteBuffer buffer, int max) {
                buffer.put(0, (byte) 255).put(1, (byte) 0);
                read[0] = buffer;
                encoder[0].stopped = true;
                return 2;
            }
        });
        // channelCount is static, so it is saved here and restored after the loop.
        int channels = MediaAudioEncoder.channelCount;
        MediaAudioEncoder.channelCount = 1;
        // One background-music sample whose little-endian bytes 1 and 0 read as 1, marked loaded
        // so the loop mixes it in.
        encoder[0].bgmData = new byte[]{1, 0};
        encoder[0].bgmLength = 2;
        encoder[0].bgmLoaded = true;
        encoder[0].running = true;
        // Runs on the test thread and returns once the read has set stopped.
        MediaAudioEncoder.mixAudioLoop(encoder[0]);
        MediaAudioEncoder.channelCount = channels;
        assertEquals(128, MediaAudioEncoder.sample(read[0].get(0), read[0].get(1)));
    }

    @Test
    public void activityLayerStartsAndStops() throws Exception {
        // Launch code 1 opens the controller activity, which asks for consent; the granted result
        // must finish it and start the service with video type 1.
        RecordControllerActivity.launch(1, activity);
        Activity controller = Robolectric.buildActivity(RecordControllerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Intent request = shadowOf(controller).getNextStartedActivityForResult().intent;
        shadowOf(controller).receiveResult(request, Activity.RESULT_OK, consentData());
        assertTrue(controller.isFinishing());
        Intent start = nextService();
        assertEquals(1, start.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_TYPE", 0));
        ServiceController<ScreenRecordService> service = Robolectric.buildService(ScreenRecordService.class, start).create().startCommand(0, 1);
        assertTrue(next().startsWith("1 1002 "));
        frames((BaseEncoder) service.get().encoder, 5);

        readable(manager.recordPath);
        // Launch code 103 must finish the controller at once and send the stop intent that is then
        // delivered to the service.
        RecordControllerActivity.launch(103, activity);
        assertTrue(Robolectric.buildActivity(RecordControllerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get().isFinishing());
        service.withIntent(nextService()).startCommand(0, 2);
        assertTrue(next().startsWith("2 1000 "));
    }

    /** A timer cancelled in its callback, its slot taken at once by a new timer: the new one waits for its own delay. */
    @Test
    public void aTimerCancelledInItsCallbackLeavesItsSlotToTheNextTimer() throws Exception {
        BlockingQueue<ClockTimer> ticks = new LinkedBlockingQueue<>();
        // The first timer fires at once; its callback cancels it and schedules a 60-second timer,
        // which is put on the queue.
        ClockTimer first = ClockTimer.schedule(0, 0, task -> {
            ClockTimer.cancel((ClockTimer) task);
            ticks.add(ClockTimer.schedule(60000, 60000, again -> ticks.add((ClockTimer) again)));
            return true;
        });
        ClockTimer next = ticks.poll(5, TimeUnit.SECONDS);
        // The new timer must take the cancelled timer's slot yet not fire within 500 ms, since its
        // own delay is a minute.
        assertEquals(first.slot, next.slot);
        assertEquals(null, ticks.poll(500, TimeUnit.MILLISECONDS));
        // Cancelled so it does not fire a minute later.
        ClockTimer.cancel(next);
    }

    /** The reflected CRC-64 table of its polynomial, 0x95AC9329AC4BC9B5 at entry 128. */
    @Test
    public void crcTableIsTheReflectedCrc64Table() {
        assertEquals(0x7AD870C830358979L, DigestUtil.crcTable[1]);
        assertEquals(0x29B7D047EFEC8728L, DigestUtil.crcTable[255]);
    }

    /** A Wwise source gives the codec its frame size as the max input size, an integer. */
    @Test
    public void wwiseAudioSetsTheCodecsMaxInputSize() throws Exception {
        // getInteger reads the max input size as an int, so it fails if the value was stored as
        // another type.
        MediaAudioEncoder audio = new MediaAudioEncoder(null, null, new WwiseAudioSource() {
            @Override public int getBufferSize() { return 4096; }
        });
        audio.startEncoder();
        assertEquals(4096, audio.mediaCodec.getInputFormat().getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
        // Releases the codec that startEncoder created and started.
        audio.mediaCodec.release();
    }

    /** A tap on the recording notification opens the game. */
    @Test
    public void theNotificationTapOpensTheGame() {
        // The service is only created, never started; the notification's content intent must
        // resolve to an activity in the game's package.
        ScreenRecordService service = Robolectric.buildService(ScreenRecordService.class).create().get();
        service.showForegroundNotification();
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(activity.getPackageName(), activity.getPackageManager().resolveActivity(tap, 0).activityInfo.packageName);
    }

    /**
     * A watermark recording stopped before its capture thread built the ScreenCapture: start()
     * returns; the codec runs at the configured frame rate.
     */
    @Test
    public void watermarkStartReturnsWhenTheCaptureEndsFirst() throws Exception {
        ScreenRecordAssistant.setFrameRate(60);
        ScreenRecordAssistant.setWatermark("psr_ic_record", 0.1F, 0.1F);
        MediaProjection projection = ((MediaProjectionManager) activity.getSystemService(Activity.MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(Activity.RESULT_OK, consentData());
        // Built directly at 64x64, with a fresh service's callback and the stub projection; the
        // watermark set above makes it use screen capture.
        MediaScreenEncoder encoder = new MediaScreenEncoder(null, new ScreenRecordService(activity).encoderCallback, projection, 64, 64, 160, 1000000);
        assertTrue(encoder.useScreenCapture);
        encoder.pause();
        Thread start = new Thread(() -> {
            try {
                encoder.start();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        start.start();
        // Waits up to one second for start() to mark the encoder running, then stops it; start()
        // must return within five seconds.
        for (int i = 0; !encoder.running && i < 100; i++) {
            Thread.sleep(10);
        }
        encoder.stop();
        start.join(5000);
        assertFalse(start.isAlive());
        // The codec's input format must carry the 60 fps set before construction.
        assertEquals(60, encoder.mediaCodec.getInputFormat().getInteger(MediaFormat.KEY_FRAME_RATE));
    }

    /** A texture recording keeps recording after a resume, and one stopped while paused ends its threads. */
    @Test
    public void textureRecordingResumesAndStopsWhilePaused() throws Exception {
        textureRecordingStarted();
        RenderTextureEncoder encoder = (RenderTextureEncoder) ((FallbackRecordMgr) manager).encoder;
        File file = new File(manager.recordPath);
        frames(encoder, 5);
        // A pause and resume must leave the recording live, so later frames grow the file.
        manager.pauseRecord();
        manager.resumeRecord();
        long before = file.length();
        frames(encoder, 5);
        assertTrue(file.length() > before);
        // Stopping while paused must still end the render thread within five seconds.
        manager.pauseRecord();
        Thread.sleep(200);
        stopped(null);
        encoder.dataFetcher.renderThread.join(5000);
        assertFalse(encoder.dataFetcher.renderThread.isAlive());
    }
}

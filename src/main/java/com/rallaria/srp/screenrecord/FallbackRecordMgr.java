/*
 * Starts, stops, pauses and resumes recordings after the consent result. Source 0 hands the
 * consent data and settings to ScreenRecordService by Intent; other sources build a ScreenRecorder
 * with a game-fed video encoder and optional system audio in this process. The render-thread hooks
 * forward to that encoder, and pause, resume and stop find the running recorder through
 * RecordService.
 */
package com.rallaria.srp.screenrecord;

import android.app.Activity;
import android.content.Intent;
import android.opengl.EGL14;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.media.record.ScreenRecordService;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * The Java recorder. After the capture consent it records the screen in ScreenRecordService; the
 * game's texture (source 1) or surface (source 2) it records in process, fed from the game's render
 * thread. Results reach the listener through the service's callbacks.
 */
public class FallbackRecordMgr extends IRecorderProtocol {
    private static final String TAG = "PSR FallbackRecordMgr";
    private static final String EXTRA = "com.rallaria.pandora.nsr.RecordService.EXTRA_";

    /**
     * The service object and encoder of an in-process (texture or surface) recording.
     */
    public ScreenRecordService service;
    public BaseEncoder encoder;

    public FallbackRecordMgr(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void prepareRecordEnv(int type) {
        requestScreenCapture(type, activity);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 111 is handled, and only once a listener is set; both misses log the
        // same message and return.
        if (recordListener == null || requestCode != 111) {
            LogUtil.e(TAG, "please setRecordListener first !!!");
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            // Reported as event 1 with a code other than 1002, which RecorderTypeMgr counts as a
            // failed start, so the next start is not blocked.
            recordListener.onRecord(1, -15, "user cancel permission request");
            return;
        }
        VideoQuality quality = new VideoQuality(ConfigCache.getInt(100001, 2));
        int bitrate = BitrateSettings.getBitrate(quality.type);
        // The path is made before the branch so that both kinds of recording write to it.
        recordPath = PathUtil.createVideoFilePath(recordType, false);
        if (captureSource == 0) {
            // The same value, 2 or 1, goes into both audio extras.
            int audio = ConfigCache.getBoolean(100008, false) ? 2 : 1;
            Intent intent = new Intent(activity, ScreenRecordService.class);
            // Copies the consent data's extras so the service receives them along with the
            // settings.
            if (data != null) {
                intent.putExtras(data);
            }
            intent.putExtra(RecordService.EXTRA_RESULT_CODE, resultCode)
                    .putExtra(EXTRA + "VIDEO_FILE_PATH", recordPath)
                    .putExtra(EXTRA + "VIDEO_BIT_RATE", bitrate)
                    .putExtra(EXTRA + "VIDEO_FORMAT_WIDTH", quality.videoWidth)
                    .putExtra(EXTRA + "VIDEO_FORMAT_HEIGHT", quality.videoHeight)
                    .putExtra(EXTRA + "AUDIO_SOURCE", audio)
                    .putExtra(EXTRA + "AUDIO_ENGINE_TYPE", audio)
                    .putExtra(EXTRA + "VIDEO_TYPE", recordType);
            activity.startService(intent);
        } else {
            startInProcess(quality.videoWidth, quality.videoHeight, bitrate);
        }
    }

    private void startInProcess(int width, int height, int bitrate) {
        // Constructed here rather than started through an Intent; its callbacks receive the
        // reports of the recorder and encoders, and stopCapture ends the capture.
        service = new ScreenRecordService(activity);
        service.videoType = recordType;
        ScreenRecorder recorder = new ScreenRecorder(recordPath, service.recorderCallback);
        Encoder.EncoderCallback callback = service.encoderCallback;
        encoder = captureSource == 1
                ? new RenderTextureEncoder(recorder, callback, width, height, bitrate)
                : new MediaSurfaceEncoder(recorder, callback, width, height, bitrate);
        service.encoder = encoder;
        // Encoders register with the recorder in their constructors, so the audio track exists
        // before prepare; an audio source that is not ready leaves a video-only recording.
        FrameEncoder audio = ConfigCache.getBoolean(100027, true) ? new SystemAudioSource() : null;
        if (audio != null && audio.isReady()) {
            new MediaAudioEncoder(recorder, callback, audio).startThread("GR-AudioEncoder");
        }
        try {
            recorder.prepare();
        } catch (Exception e) {
            LogUtil.e(TAG, "startInProcess", e);
            // A prepare failure is reported as event 1 with code -911, and the recording is then
            // neither published nor started.
            recordListener.onRecord(1, -911, e.getMessage());
            return;
        }
        // Publishing under RecordService.lock lets pauseRecord, resumeRecord and stopRecord find
        // this recorder.
        synchronized (RecordService.lock) {
            RecordService.recorder = recorder;
            RecordService.recording = true;
        }
        encoder.startThread("GR-ScreenEncoder");
        recorder.startRecording();
    }

    /**
     * The screen service is stopped by a second start Intent; an in-process capture directly.
     */
    @Override
    public void stopRecord(int reason) {
        if (service != null) {
            service.stopCapture();
            service = null;
            encoder = null;
        } else if (RecordService.recorder != null) {
            // The Intent carries result code 0 and is sent only while RecordService holds a
            // recorder; with no service object and no recorder, the call does nothing.
            activity.startService(new Intent(activity, ScreenRecordService.class).putExtra(RecordService.EXTRA_RESULT_CODE, 0));
        }
    }

    @Override
    public void pauseRecord() {
        ScreenRecorder recorder = RecordService.recorder;
        if (recorder != null) {
            recorder.pause();
        }
    }

    @Override
    public void resumeRecord() {
        ScreenRecorder recorder = RecordService.recorder;
        if (recorder != null) {
            recorder.resume();
        }
    }

    @Override
    public void stopServiceIfNeed() {
        activity.stopService(new Intent(activity, ScreenRecordService.class));
    }

    /**
     * Render-thread hook: a texture frame is requested, or the game surface is copied.
     */
    @Override
    public void onPostRender() {
        // A local copy keeps a concurrent stopRecord, which nulls the field, from causing a null
        // dereference between the check and the call.
        BaseEncoder current = encoder;
        if (current != null) {
            if (captureSource == 1) {
                // Source 1 requests a texture frame; any other source with an encoder copies the
                // surface.
                current.requestFrame();
            } else {
                current.drawFrame();
            }
        }
    }

    @Override
    public void clearAllOnPostRender() {
        BaseEncoder current = encoder;
        if (current != null) {
            current.clearFrames();
        }
    }

    @Override
    public void setCaptureTexture(long textureId, int width, int height) {
        BaseEncoder current = encoder;
        if (current != null) {
            current.changeCaptureTexture(textureId, width, height);
        }
    }

    /**
     * Render-thread hook: the game's EGL context, which the texture recorder shares.
     */
    @Override
    public void setShareRenderContext() {
        // Must run on the game's render thread with its context current; otherwise EGL_NO_CONTEXT
        // is stored under 102201.
        ConfigCache.values.put(102201, EGL14.eglGetCurrentContext());
    }
}

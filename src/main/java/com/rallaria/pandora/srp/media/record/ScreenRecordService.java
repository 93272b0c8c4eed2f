/*
 * Runs a MediaProjection-based screen recording as a RecordService subclass. A start intent
 * carries the consent result code, output path, video size, bit rate and audio choices.
 * handleStartIntent turns that into a projection, a ScreenRecorder fed by a screen encoder thread,
 * an audio encoder thread when a usable audio source exists, and a one-second tick timer.
 * stopCapture tears the same state down again. The start, stop, pause and resume paths change that
 * state only under the inherited lock, and a projection stopped from outside is reported to the
 * listener as an interruption.
 */
package com.rallaria.pandora.srp.media.record;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.rallaria.pandora.srp.util.log.LogUtil;
import com.rallaria.srp.screenrecord.AppContext;
import com.rallaria.srp.screenrecord.ConfigCache;
import com.rallaria.srp.screenrecord.Encoder;
import com.rallaria.srp.screenrecord.FrameEncoder;
import com.rallaria.srp.screenrecord.MediaAudioEncoder;
import com.rallaria.srp.screenrecord.MediaScreenEncoder;
import com.rallaria.srp.screenrecord.RecordService;
import com.rallaria.srp.screenrecord.RecordSettings;
import com.rallaria.srp.screenrecord.ScreenRecorder;
import com.rallaria.srp.screenrecord.SystemAudioSource;
import com.rallaria.srp.screenrecord.WwiseAudioSource;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 录屏服务类，封装录屏逻辑
 * 功能：执行基于 MediaProjection 的屏幕录制
 */
public class ScreenRecordService extends RecordService {
    private static final String TAG = "PSR ScreenRecordService";

    /**
     * 录制开始时间（毫秒）
     */
    public long startTimeMillis = 0;
    /**
     * 媒体投影管理器
     */
    public MediaProjectionManager projectionManager;
    /**
     * 媒体投影对象
     */
    public MediaProjection mediaProjection;
    /**
     * 投影回调监听（API 21+）
     */
    public Object projectionCallback;

    /**
     * 录屏服务构造函数，初始化 MediaProjectionManager
     *
     * @param context 上下文对象
     */
    public ScreenRecordService(Context context) {
        super(context);
        LogUtil.v(TAG, "ScreenRecordService start");
        // The manager comes from the context passed in, so this path does not depend on onCreate.
        projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * Leaves projectionManager null until onCreate fills it; a start before that makes
     * getMediaProjection throw, and the start is reported as failed.
     */
    public ScreenRecordService() {
    }

    /**
     * 开始录制
     */
    @Override
    public void startCapture() {
    }

    /**
     * 视频帧回调
     *
     * @param eventTime 事件时间（毫秒）
     * @param frameNum  帧号
     * @param timestamp 时间戳
     */
    @Override
    public void onVideoFrame(long eventTime, int frameNum, int timestamp) {

    }

    /**
     * 处理启动录制的 Intent
     *
     * @param intent   包含录制参数的 Intent
     */
    @Override
    public void handleStartIntent(Intent intent) {
        // The whole start runs under the lock, so stopCapture, pause and resume from other threads
        // wait until it finishes.
        synchronized (lock) {
            // targetSdk 高于 28 且运行在 Android 14 及以上时先显示前台服务通知
            if (AppContext.getTargetSdkVersion() > Build.VERSION_CODES.P && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                showForegroundNotification();
            }
            String message = "";
            // Only an idle service starts recording; when a recorder already exists, the intent
            // falls through to the stop at the end.
            if (recorder == null) {
                // A missing result code reads as 0.
                int resultCode = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_RESULT_CODE", 0);
                String videoFilePath = intent.getStringExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FILE_PATH");
                int videoBitRate = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_BIT_RATE", 0);
                int videoFormatWidth = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_WIDTH", 0);
                int videoFormatHeight = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_FORMAT_HEIGHT", 0);
                // Both audio extras default to 1, so an intent without them never selects the
                // Wwise path.
                int audioSource = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_SOURCE", 1);
                int audioEngineType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_AUDIO_ENGINE_TYPE", 1);
                // Stored in the inherited field, and -1 when the extra is absent.
                videoType = intent.getIntExtra("com.rallaria.pandora.nsr.RecordService.EXTRA_VIDEO_TYPE", -1);
                logConfig(videoBitRate, videoFormatWidth, videoFormatHeight, videoFilePath);

                // The body runs once, because every path ends in a break; this lets the
                // null-projection case leave early while still passing through finally.
                do {
                    try {
                        // 重新获取前先释放旧的 MediaProjection
                        if (mediaProjection != null) {
                            // The old callback is detached before the old projection is stopped,
                            // so that stop does not reach onStop and get reported as an
                            // interruption.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                    && projectionCallback != null) {
                                mediaProjection.unregisterCallback((MediaProjection.Callback) projectionCallback);
                                projectionCallback = null;
                            }
                            mediaProjection.stop();
                            mediaProjection = null;

                            LogUtil.i(TAG, "mProjection is closed!");
                        }
                        // The start intent itself is handed over as the consent result data,
                        // together with resultCode.
                        mediaProjection = projectionManager.getMediaProjection(resultCode, intent);

                        // Taken after the projection is obtained; onStop measures elapsed time
                        // from this value.
                        startTimeMillis = System.currentTimeMillis();
                        // A null projection breaks out with recording still false, so finally
                        // reports code 1003 with the empty message and calls stopCapture.
                        if (mediaProjection == null) {
                            break;
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && projectionCallback == null) {
                            projectionCallback = new MediaProjection.Callback() {
                                @Override
                                public void onStop() {
                                    super.onStop();

                                    // A stop 300 ms after start is ignored, while one 2000 ms
                                    // after start is reported as type 2, code 1006.
                                    long usedTime = System.currentTimeMillis() - startTimeMillis;
                                    if (listener != null && usedTime > 500) {
                                        listener.onRecord(2, 1006, "interrupted by other recorder");
                                    }
                                }
                            };
                            mediaProjection.registerCallback((MediaProjection.Callback) projectionCallback, null);
                        }

                        // The app's display density is passed to the screen encoder along with the
                        // requested width and height.
                        DisplayMetrics metrics = AppContext.getAppContext().getResources().getDisplayMetrics();
                        int densityDpi = metrics.densityDpi;

                        LogUtil.v(TAG, "startRecording:");

                        // The recorder is set before anything else can fail, so a later failure
                        // still reaches it through stopCapture.
                        recorder = new ScreenRecorder(videoFilePath, recorderCallback);
                        Encoder.EncoderCallback callback = encoderCallback;
                        encoder = new MediaScreenEncoder(
                                recorder, callback, mediaProjection, videoFormatWidth, videoFormatHeight, densityDpi, videoBitRate);
                        // The screen encoder thread is already running before any audio source is
                        // chosen.
                        encoder.startThread("GR-ScreenEncoder");

                        FrameEncoder audioEncoder = null;
                        if (RecordSettings.INSTANCE.isGameInnerMusicSupported() &&
                            audioSource == 2 && audioEngineType == 2) {
                            audioEncoder = new WwiseAudioSource();
                            LogUtil.i(TAG, "use wwise audio recorder");
                        }

                        // Config key 100027, default true, enables the system audio fallback, and
                        // only when Wwise was not picked.
                        if (ConfigCache.getBoolean(100027, true) && audioEncoder == null) {
                            audioEncoder = new SystemAudioSource();
                        }
                        // Only a source reporting isReady() (an initialised AudioRecord, a known
                        // Wwise format) gets an audio encoder thread. Any other source is stopped
                        // and released, and the surface is signalled ready here instead.
                        if (audioEncoder != null && audioEncoder.isReady()) {
                            new MediaAudioEncoder(recorder, callback, audioEncoder).startThread("GR-AudioEncoder");
                        } else {
                            if (audioEncoder != null) {
                                audioEncoder.stop(); audioEncoder.release();
                            }
                            // 不启动音频编码器，直接通知 Surface 就绪
                            ((RecordService.SurfaceStateListener) encoderCallback).onSurfaceReady();
                        }

                        // The recorder is prepared and started only after both encoders hold it.
                        recorder.prepare();
                        recorder.startRecording();

                        // 每秒计数，达到超时时长后停止计时器
                        elapsedSeconds = 0;
                        timer = new Timer();
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                ++elapsedSeconds;
                                // With timeout 30000 the task cancels itself after the 30th tick,
                                // 30 s after start. It only counts and never stops the recording.
                                // It leaves the timer field, which stopCapture and a new start
                                // change under lock, to them.
                                if (elapsedSeconds >= timeout / 1000) {
                                    cancel();
                                }
                            }
                        };
                        // The first tick comes one second after start, then one every second.
                        timer.schedule(timerTask, 1000, 1000);

                        // Set only after every step succeeded; finally reads it to tell success
                        // from failure.
                        recording = true;
                    } catch (IOException e) {
                        message = e.getMessage();
                        LogUtil.e(TAG, "startScreenRecord:", e);
                    } catch (Exception e) {
                        message = e.getMessage();
                        LogUtil.e(TAG, "mMediaProjection stop fail:"+ e.getMessage());
                    } catch (Throwable e) {
                        message = e.getMessage();
                    } finally {
                        if (!recording) {
                            if (listener != null) {
                                listener.onRecord(1, 1003, message);
                            }
                            // stopCapture takes the same lock again, which Java allows for the
                            // thread already holding it.
                            stopCapture();
                        }
                    }
                    break;
                } while (true);
                return;
            }

            // With a recorder already present, the intent acts as a stop: the current recording
            // ends and nothing new starts.
            stopCapture();
        }
    }

    /**
     * 窗口 Surface 失败回调
     */
    @Override
    public void onWindowSurfaceFail() {

    }


    /**
     * 显示器失败回调
     */
    @Override
    public void onDisplayFail() {
        // Pauses under the lock, and does nothing when no recorder exists.
        synchronized (lock) {
            if (recorder != null) {
                recorder.pause();
            }
        }

    }

    /**
     * 启动成功回调
     */
    @Override
    public void onStartSuccess() {
        synchronized (lock) {
            if (recorder != null) {
                // Resumes what onDisplayFail paused, again only if a recorder exists.
                recorder.resume();
            }
        }
    }

    /**
     * 停止捕获
     * 注销投影回调，停止录制并清理编码器
     */
    @Override
    public void stopCapture() {
        synchronized (lock) {
            // The callback is detached first, so the projection stopped below, once the recorder
            // has stopped, is not reported as an interruption.
            if (mediaProjection != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        && projectionCallback != null) {
                    mediaProjection.unregisterCallback((MediaProjection.Callback) projectionCallback);
                    projectionCallback = null;
                }
            }

            if (recorder != null) {
                // The recorder stops before the projection below is stopped.
                recorder.stop();
                recorder = null;
            }

            if (encoder != null) {
                // Only the reference is cleared; this method calls nothing on the encoder.
                encoder = null;
            }

            if (timer != null) {
                // Cancelling stops any further ticks of the counting task.
                timer.cancel(); timer = null;
            }
            // A failed start may hold a projection that no encoder thread stops.
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
            // With recorder and projection now null, the next start intent builds everything anew.
            recording = false;
        }
    }

    /**
     * 服务创建时调用
     * 初始化 MediaProjectionManager
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The service's own getSystemService supplies the manager for instances built without a
        // context.
        projectionManager = (MediaProjectionManager)
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }
}

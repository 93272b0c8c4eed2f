/*
 * Records the screen by feeding a MediaProjection virtual display into a native encoder. The
 * expected order is setRecordListener, then prepareRecordEnv to ask for capture permission, then
 * handleActivityResult. That call takes the projection, picks a temporary output path and calls
 * startRecord. stopRecord later tears down the display, the projection and the native session.
 * State passes between these calls through inherited fields: activity, recordListener,
 * mediaProjection, recordPath and virtualDisplay. The texture and render hooks do nothing here,
 * and frames come only from the virtual display.
 */
package com.rallaria.pandora.nsr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.view.Surface;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.util.NDKHelper;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;
import com.rallaria.srp.screenrecord.BitrateSettings;
import com.rallaria.srp.screenrecord.VideoQuality;
import com.rallaria.srp.screenrecord.ConfigCache;
import com.rallaria.srp.screenrecord.Event;
import com.rallaria.srp.screenrecord.RecordStatusBus;
import com.rallaria.srp.screenrecord.StatusEvent;

import java.io.File;

import org.json.JSONObject;

public class ScreenRecordMgr extends IRecorderProtocol {
    /**
     * Created per instance in the constructor, where it also hands the file directories to native
     * code.
     */
    public NDKHelper ndkHelper;

    public final native Surface nativeStartRecord(int width, int height, int bitrate, String path, boolean OBOE_ENABLE);

    public final native void nativeSetListener(OnRecordListener listener);

    public final native void nativeStopRecord();

    public final native void nativePauseRecord();

    public final native void nativeResumeRecord();

    public ScreenRecordMgr(Activity ctx) {
        super(ctx);
        ndkHelper = new NDKHelper(ctx);
        this.activity = ctx;
        // Directories are passed to native code only when the library is loaded; otherwise only an
        // error is logged.
        if (NDKHelper.checkLoaded()) {
            File fileExt = ctx.getExternalFilesDir("GameJoyRecorder");
            // Logs when there is no external dir, or when it was missing and mkdir failed. mkdir
            // is tried only for a dir that does not exist yet, and the constructor goes on either
            // way.
            if (fileExt == null || !fileExt.exists() && !fileExt.mkdir()) {
                LogUtil.e("PSR MediaProjectionMgr", "make sure android.permission.XXX_EXTERNAL_STORAGE declared in AndroidManifest.xml");
            }
            String fileDir = ctx.getFilesDir().getAbsolutePath();
            // fall back to the internal files dir when no external dir is available
            String extFileDir;
            if (fileExt != null) {
                extFileDir = fileExt.getAbsolutePath();
            } else {
                extFileDir = fileDir;
            }
            LogUtil.i("PSR MediaProjectionMgr", "fileDir : " + fileDir + ", extFileDir : " + extFileDir);
            ndkHelper.nativeSetSystemPath(ctx, fileDir, extFileDir);
        } else {
            LogUtil.e("PSR MediaProjectionMgr", "load so error");
        }
    }

    @Override
    public void setCaptureTexture(long textureId, int width, int height) {
    }

    @Override
    public void setShareRenderContext() {
    }

    @Override
    public void clearAllOnPostRender() {
    }

    @Override
    public void onPostRender() {
    }

    @Override
    public void setRecordListener(OnRecordListener listener) {
        // The wrapper, not the caller's listener, is stored in recordListener and registered with
        // native code, so every native callback passes through it.
        nativeSetListener(recordListener = new OnRecordListener() {
            @Override
            public void onRecord(int type, int code, String message) {
                // Each callback first goes to the status bus with its raw code, before any path
                // rewriting.
                RecordStatusBus.dispatch(new StatusEvent("RecordStatus", null), code, Event.EventRank.NORMAL, new Object[0]);
                String msg = message;
                // Type 2 with code 1000 carries the finished file path in message. For that case
                // the caller gets JSON text with keys type and dest instead of the raw path.
                if (type == 2 && code == 1000) {
                    String destFile = message;
                    if (IRecorderProtocol.recordType == 2) {
                        String fromFile = message;
                        // With recordType 2 the file moves out of its TMP directory, e.g.
                        // ".../TMP/a.mp4" becomes ".../a.mp4". Every "TMP/" segment in the path is
                        // removed. If the move fails, the file stays and is reported where it is.
                        String toFile = message.replace("TMP" + File.separator, "");
                        Logger.logMessage("fromFile:" + fromFile + " <<< toFile:" + toFile, 0);
                        File oriFile = new File(fromFile);
                        File newFile = new File(toFile);
                        if (!oriFile.renameTo(newFile)) {
                            Logger.logMessage("fail to modify file", 1);
                            toFile = fromFile;
                        }

                        destFile = toFile;
                    }

                    // If the dispatch or the JSON building throws, msg keeps the raw message and
                    // the error is logged at level 1.
                    JSONObject json = null;
                    try {
                        RecordStatusBus.dispatch(new StatusEvent("RecordStatus", null), 1000, Event.EventRank.NORMAL, new Object[]{destFile});

                        json = new JSONObject();
                        json.put("type", IRecorderProtocol.recordType);
                        json.put("dest", destFile);
                        msg = json.toString();
                    } catch (Exception e) {
                        Logger.logMessage(e.getMessage(), 1);
                    }
                }

                listener.onRecord(type, code, msg);
            }
        });
    }

    @Override
    public void prepareRecordEnv(int type) {
        requestScreenCapture(type, activity);
    }

    @Override
    public void handleActivityResult(int requestCode, int result, Intent intent) {
        // A wrong request code gets the same log as a missing listener, and neither case reaches
        // any callback.
        if (recordListener == null || 111 != requestCode) {
            LogUtil.e("PSR MediaProjectionMgr", "please setRecordListener first !!!");
            return;
        }
        if (result != Activity.RESULT_OK) {
            // A denied permission is reported as type 1, code -15.
            recordListener.onRecord(1, -15, "user cancel permission request");
            return;
        }

        try {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            assert mediaProjectionManager != null;

            // An earlier projection is stopped first so the old one is not left running.
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }

            // 在展示权限dialog后回调onActivityResult
            mediaProjection = mediaProjectionManager.getMediaProjection(result, intent);

            // startRecord uses recordPath and mediaProjection, so both are set before it runs.
            recordPath = PathUtil.createVideoFilePathTmp(IRecorderProtocol.recordType);
            startRecord();
        } catch (Exception e) {
            LogUtil.e("PSR MediaProjectionMgr", e.getMessage());
            // Any failure while obtaining the projection or starting reports type 1, code -911
            // with the exception message.
            recordListener.onRecord(1, -911, e.getMessage());
        }
    }

    @Override
    public void startRecord() {
        // The audio flag and quality level come from config keys 100008 (default false) and 100001
        // (default 2); the level fixes the video size and bitrate.
        final Boolean audio = ConfigCache.getBoolean(100008, false);
        final int videoQualityLevelNow = ConfigCache.getInt(100001, 2);
        final VideoQuality videoQuality = new VideoQuality(videoQualityLevelNow);
        final int bitRate = BitrateSettings.getBitrate(videoQuality.type);

        // Cover size is set before the native start, so it is updated even when the start fails.
        coverWidth = videoQuality.videoWidth;
        coverHeight = videoQuality.videoHeight;

        // The audio flag goes in OBOE_ENABLE.
        Surface surface = nativeStartRecord(videoQuality.videoWidth, videoQuality.videoHeight,
                bitRate, recordPath, audio);
        // With no surface there is no virtual display and no listener callback, while the
        // projection stays held.
        if (surface == null) {
            LogUtil.e("PSR MediaProjectionMgr", "surface is null");
            return;
        }

        int densityDpi = activity.getResources().getDisplayMetrics().densityDpi;
        // Mirroring at the video's size sends screen frames into the encoder surface returned
        // above.
        virtualDisplay = mediaProjection.createVirtualDisplay("NSR_Capture_Screen",
                videoQuality.videoWidth, videoQuality.videoHeight, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface, null, null);
    }

    @Override
    public void stopRecord(int type) {
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }

        // nativeStopRecord runs only when a projection was held, so a repeated stop does not reach
        // native code.
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
            nativeStopRecord();
        }
    }

    @Override
    public void pauseRecord() {
        nativePauseRecord();
    }

    @Override
    public void resumeRecord() {
        nativeResumeRecord();
    }

    @Override
    public void generateMomentVideo(int eventTag, String jsonStr) {
        super.generateMomentVideo(eventTag, jsonStr);
    }
}

/*
 * Serves as the shared base of a screen recorder. It holds the activity, projection, listener and
 * capture-source state, while subclasses supply the render hooks and the record lifecycle. The
 * helpers read a video through a content URI or a plain path to get a cover frame, metadata and a
 * head-and-tail MD5 fingerprint, and they copy saved media to the gallery. Cut, merge and
 * image-merge requests go to the native MMCodecSdk or to VideoMergeNdk. setRecordListener should
 * come first because it registers the native callbacks, and these turn codec results into JSON.
 * Every result reaches the listener as onRecord(eventTag, code, message), with 0 for success and
 * negative codes for errors.
 */
package com.rallaria.pandora.nsr;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.sdk.MMCodecSdk;
import com.rallaria.pandora.srp.sdk.RecordCallback;
import com.rallaria.pandora.srp.sdk.Timestamp;
import com.rallaria.pandora.srp.sdk.VideoCutAudioInfo;
import com.rallaria.pandora.srp.sdk.VulkanRTSdk;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.VideoUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;
import com.rallaria.srp.screenrecord.AppContext;
import com.rallaria.srp.screenrecord.ConfigCache;
import com.rallaria.srp.screenrecord.DigestUtil;
import com.rallaria.srp.screenrecord.ImageToVideoConverter;
import com.rallaria.srp.screenrecord.PermissionRequestTask;
import com.rallaria.srp.screenrecord.RecordService;
import com.rallaria.srp.screenrecord.RecordSettings;
import com.rallaria.srp.screenrecord.ResUtil;
import com.rallaria.srp.screenrecord.StatusCallback;
import com.rallaria.srp.screenrecord.VideoEditInfo;
import com.rallaria.srp.screenrecord.VideoInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses implement the abstract hooks; startRecord and stopServiceIfNeed default to doing
 * nothing, and no method of this class calls any of the abstract ones itself.
 */
public abstract class IRecorderProtocol {

    /**
     * Set by initRecordEnv and used by the helpers for the content resolver, system services,
     * package manager and assets, so initRecordEnv must run before any of them.
     */
    public Activity activity = null;
    public Activity hostActivity = null;
    public MediaProjection mediaProjection = null;
    public OnRecordListener recordListener = null;
    /**
     * setCaptureSource keeps this in 0..2, and any other requested value is stored as 0.
     */
    public int captureSource = 0; // 0：SYSTEM 1:TEXTURE 2:SURFACE

    /**
     * Zero means no free-space check; setMinAvailableSpaceMB clamps negative input to 0.
     */
    public int minAvailableSpaceMB = 0;
    /**
     * Scratch values: createThumbnail writes them and createVideoInfo copies them into the
     * VideoInfo right after that call returns.
     */
    public int coverWidth;
    public int coverHeight;
    /**
     * Passed into each VideoEditInfo built by generateMomentVideo, and set to null once
     * cutAndMergeVideos has handed its request to the codec.
     */
    public String recordPath;
    /**
     * Makes setMMCodecSdkCallback register only once. It becomes true only after SetCallback
     * returns without an exception.
     */
    public boolean callbackRegistered = false;
    public VirtualDisplay virtualDisplay;
    /**
     * Static, so one value is shared by every instance. requestScreenCapture writes it just before
     * the consent screen is launched.
     */
    public static int recordType = 0;

    /**
     * Texture capture takes a native handle with its width and height through setCaptureTexture.
     */
    public abstract void onPostRender();
    public abstract void clearAllOnPostRender();
    public abstract void setShareRenderContext();
    public abstract void setCaptureTexture(long handle, int width, int height);
    public abstract void prepareRecordEnv(int type);
    public void startRecord() {}
    public abstract void stopRecord(int eventTag);
    public abstract void pauseRecord();
    public abstract void resumeRecord();
    public void stopServiceIfNeed() {}
    /**
     * Receives the outcome of the consent screen that requestScreenCapture starts with request
     * code 111.
     */
    public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

    public IRecorderProtocol() {

    }

    public IRecorderProtocol(Activity hostActivity) {
        this.hostActivity = hostActivity;
    }



    /**
     * Resets the capture source to 0 on every call, which undoes any earlier setCaptureSource, so
     * call setCaptureSource after this.
     */
    public void initRecordEnv(Activity activity) {
        this.activity = activity;
        this.captureSource = 0;
    }

    public void setRecordListener(OnRecordListener recordListener) {
        this.recordListener = recordListener;
        LogUtil.i("PSR RecordService", "setRecordListener");
        // The same listener is also stored in the static RecordService.listener field. Then the
        // native codec callbacks are registered, which deliver their results through this
        // listener.
        RecordService.listener = recordListener;
        setMMCodecSdkCallback();
    }

    /**
     * Without a listener the result is dropped silently.
     */
    public void dispatchResult(int eventTag, int errorCode, String message) {
        if (recordListener != null) {
            recordListener.onRecord(eventTag, errorCode, message);
        }
    }

    /**
     * Returns null for a null path, "" when opening, reading or digesting fails, and otherwise the
     * hex MD5 of a 512-byte buffer.
     */
    public String getVideoChanceToMD5(String filePath) {
        if (filePath == null) {
            LogUtil.e("PSR IRecorderProtocol", "filePath is null");
            return null;
        }

        FileInputStream inputStream = null;
        ParcelFileDescriptor pfd = null;
        try {
            // The path is first tried as a content URI. If the resolver throws or gives no
            // descriptor, it is opened as a plain file instead.
            Uri uri = Uri.parse(filePath);
            try {
                pfd = activity.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null) {
                    inputStream = new FileInputStream(pfd.getFileDescriptor());
                } else {
                    File file = new File(filePath);
                    inputStream = new FileInputStream(file);
                }
            } catch (Exception e) {
                // fall back to a plain file path
                File file = new File(filePath);
                inputStream = new FileInputStream(file);
            }
            // only the first and last 256 bytes are hashed
            byte[] buffer = new byte[512];
            // Only the first 256 and last 256 bytes are hashed, so large videos are never read in
            // full. A 10,000-byte file reads bytes 0-255, skips 9,744 - 256 = 9,488 and reads the
            // last 256. A file of 512 bytes or less is read once, and the unused tail of the
            // buffer stays zero.
            if (inputStream.available() <= 512) {
                inputStream.read(buffer);
            } else {
                inputStream.read(buffer, 0, 256);
                inputStream.skip(inputStream.available() - 256);
                inputStream.read(buffer, 256, 256);
            }
            // The digest covers only the two ends of the file, so two files that differ only in
            // the middle give the same value.
            return DigestUtil.digestToHex(buffer, "MD5");
        } catch (Exception e) {
            LogUtil.e("PSR IRecorderProtocol", "getVideoChanceToMD5 : " + e.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (pfd != null) {
                    pfd.close();
                }
            } catch (Exception ignored) {
            }
        }

        // Reached only when an exception was caught above.
        return "";
    }

    /**
     * Returns null on failure, the fixed message bytes when withCover is false, the encoded image
     * bytes when toFile is false, and the bytes of the written file's path when toFile is true. If
     * video is non-null, its duration in seconds and its byte size are filled in. coverWidth and
     * coverHeight hold the video's size on return.
     */
    public byte[] createThumbnail(String src, long timeUs, boolean toFile, VideoInfo video, boolean withCover, boolean closestFrame) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        FileOutputStream fos = null;
        ParcelFileDescriptor pfd = null;
        // Every failure path returns this null, and callers such as createVideoInfo depend on it
        // to detect a failure.
        final byte[] fail = null;
        try {
            long size = 0L;
            try {
                Uri uri = Uri.parse(src);
                pfd = activity.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null) {
                    FileDescriptor fd = pfd.getFileDescriptor();
                    retriever.setDataSource(fd);
                    // The size comes from the descriptor's stat size, since a content URI may have
                    // no file path whose length can be read.
                    size = pfd.getStatSize();
                } else {
                    retriever.setDataSource(src);
                    File file = new File(src);
                    size = file.length();
                }
            } catch (Exception e) {
                retriever.setDataSource(src);
                File file = new File(src);
                size = file.length();
            }
            if (video != null) {
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The metadata gives milliseconds as text, so "12345" becomes 12.345 seconds. A
                // missing duration makes parseDouble throw, and the method then returns null.
                video.duration = Double.parseDouble(duration) / 1000.0D;
                video.size = size;
                // The video's own size, or 0 when unknown; a cover frame below replaces it.
                String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                coverWidth = videoWidth == null ? 0 : Integer.parseInt(videoWidth);
                coverHeight = videoHeight == null ? 0 : Integer.parseInt(videoHeight);
            }

            if (withCover) {
                // OPTION_CLOSEST_SYNC gives the nearest sync frame. OPTION_CLOSEST decodes the
                // exact frame nearest timeUs but exists only from API 28.
                int option = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
                if (closestFrame && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    option = MediaMetadataRetriever.OPTION_CLOSEST;
                } else if (closestFrame && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    LogUtil.i("PSR IRecorderProtocol", "OPTION_CLOSEST not supported on Android < 9.0 (API " + Build.VERSION.SDK_INT + "), using OPTION_CLOSEST_SYNC");
                }

                bitmap = retriever.getFrameAtTime(timeUs, option);
                if (bitmap == null) {
                    // If no frame exists at timeUs, for example because it lies past the end, the
                    // first frame is tried before giving up.
                    bitmap = retriever.getFrameAtTime(0, option);
                    if (bitmap == null) {
                        return fail;
                    }
                }
                // The bounding box comes from ConfigCache; with no configured values it is 200 by
                // 200.
                float requestWidth = ConfigCache.getInt(100016, 200);
                float requestHeight = ConfigCache.getInt(100017, 200);

                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                float widthFactor = requestWidth / width;
                float heightFactor = requestHeight / height;
                // The video size is taken from this unscaled frame.
                coverWidth = width;
                coverHeight = height;
                // The frame is only ever shrunk, and only when it is larger than the box in both
                // dimensions, and the aspect ratio is kept. A 1280x720 frame in a 200x200 box gets
                // factors 0.15625 and 0.278. The smaller factor, 0.15625, gives 200 by 112.5,
                // which rounds to 200x113. A 1280x150 frame is not scaled at all, because its
                // height factor is above 1.
                if (widthFactor > 0 && heightFactor > 0 && widthFactor < 1 && heightFactor < 1) {
                    float sizeFactor = Math.min(widthFactor, heightFactor);
                    width = Math.round(width * sizeFactor);
                    height = Math.round(height * sizeFactor);
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                }

                // A configured quality of 1 (the default) gives 100 and a lossless PNG. A value of
                // 0.8 gives 80 and a JPEG at quality 80.
                float coverQuality = ConfigCache.getFloat(103209, 1);
                int quality = Math.round(coverQuality * 100);
                // Without toFile the encoded image bytes are returned. With it the image is
                // written to a file and the file path's bytes are returned.
                if (!toFile) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(quality == 100 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
                    return byteArrayOutputStream.toByteArray();
                }

                // The image path is named after the scaled size and is expected to end in ".png".
                // That four-character suffix is cut off and replaced with ".jpg" when the image is
                // a JPEG.
                String picture = PathUtil.createImgPath(width, height);
                if (picture == null) {
                    LogUtil.i("PSR IRecorderProtocol", "can not create thumbnail path");
                    return fail;
                }
                if (quality != 100) {
                    picture = picture.substring(0, picture.length() - ".png".length()) + ".jpg";
                }
                File thumb = new File(picture);
                if (!thumb.exists()) {
                    // A failure here is only logged. The FileOutputStream below then either opens
                    // the file or throws, which makes the call return null.
                    if (!thumb.createNewFile()) {
                        LogUtil.e("PSR IRecorderProtocol", "can not create file " + thumb.getAbsolutePath());
                    }
                }
                fos = new FileOutputStream(thumb);

                bitmap.compress(quality == 100 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, fos);
                // Both branches return the same path bytes, whether or not a VideoInfo was given.
                if (video != null) {
                    return picture.getBytes();
                } else {
                    return picture.getBytes();
                }
            } else {
                // This is non-null, so createVideoInfo stores this sentence as the cover when no
                // cover is wanted.
                return "cover not generated, check 'withCover' param!".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            LogUtil.i("PSR IRecorderProtocol", e.getMessage());
        } finally {
            // This runs after any return. The bitmap can be recycled here because its data is
            // already compressed into bytes or a file, and the retriever is released on every
            // path.
            try {
                if (pfd != null) {
                    pfd.close();
                }
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
                if (fos != null) {
                    fos.close();
                }
                retriever.release();
            } catch (Exception e) {
                LogUtil.i("PSR IRecorderProtocol", e.getMessage());
            }
        }

        return fail;
    }

    /**
     * The cover frame is taken at 1,000,000 µs, which is one second into the clip, and is written
     * to a file.
     */
    public VideoInfo createOneVideoInfo(VideoCutAudioInfo video) {
        if (video == null) {
            return null;
        }
        return createVideoInfo(video.destVideoPath, video.timestamps, video.actualTimestamps, 1000 * 1000, video.withCover);
    }

    /**
     * createThumbnail must run first, because it fills duration and size in the VideoInfo and sets
     * coverWidth and coverHeight, which are copied below. If it returns null, new String(null)
     * throws and the whole call returns null.
     */
    public VideoInfo createVideoInfo(String path, Timestamp[] timestamps, Timestamp[] actualTimestamps, long timeUs, boolean withCover) {
        VideoInfo video = new VideoInfo();
        try {
            byte[] cover = createThumbnail(path, timeUs, true, video, withCover, false);
            video.cover = new String(cover);
            video.md5 = getVideoChanceToMD5(path);
            // These are the unscaled frame size when a cover was taken, and the metadata size (0
            // if unknown) otherwise.
            video.videoWidth = coverWidth;
            video.videoHeight = coverHeight;
            video.localVideoPath = path;
            video.originalTimestamps = timestamps;
            video.trueTimestamps = actualTimestamps;
        } catch (Exception e) {
            LogUtil.e("PSR IRecorderProtocol", "createOneVideoInfo : " + e.getMessage());
            video = null;
        }
        return video;
    }

    /**
     * The copy runs on a new thread so the caller is not blocked. Below Android Q it first needs
     * WRITE_EXTERNAL_STORAGE, and when that is missing the copy is retried through
     * PermissionCallback only after the user grants it.
     */
    public void scanSavedMediaFile(int eventTag, String src, String destName, MediaScannerConnection.OnScanCompletedListener listener, boolean isImage) {
        boolean supportGallery = RecordSettings.INSTANCE.getBooleanSetting("IsSupportGallery", false);
        // With gallery support off, nothing is copied and the request is answered with code 0. The
        // message names the operation that was skipped.
        if (!supportGallery) {
            String reason = "";
            if (isImage) {
                reason = "movePictureToAlbum";
            } else {
                reason = "moveVideoToAlbum";
            }
            recordListener.onRecord(eventTag, 0, reason);
            return;
        }

        Thread thread = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isImage) {
                        ResUtil.saveImageToAlbum(activity, src, destName, listener);
                    } else {
                        ResUtil.saveVideoToAlbum(activity, src, destName, listener);
                    }
                }
            });
        } else {
            boolean hasPermission = ResUtil.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!hasPermission) {
                // eventTag travels as the callback's requestCode, so a denial is still reported
                // under the caller's event tag.
                PermissionCallback callback = new PermissionCallback(this, isImage, src, destName, listener, eventTag);
                // The permission request is posted to the main thread, while this method returns
                // at once without saving anything.
                AppContext.runOnMainThread(new PermissionRequestTask(activity, callback, Manifest.permission.WRITE_EXTERNAL_STORAGE));
                return;
            }
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isImage) {
                        ResUtil.saveImageToAlbum(activity, src, destName, listener);
                    } else {
                        ResUtil.saveVideoToAlbum(activity, src, destName, listener);
                    }
                }
            });
        }
        thread.start();
    }

    public boolean isCaptureTexture() {
        return getCaptureSource() == 1;
    }

    public boolean isCaptureSystem() {
        return getCaptureSource() == 0;
    }

    public boolean isCaptureSurface() {
        return getCaptureSource() == 2;
    }

    /**
     * The Vulkan library is touched only for source 1, and only when the configured render API is
     * 11; with no configured value it defaults to 10.
     */
    public void setCaptureSource(int source) {
        if (source == 1) {
            captureSource = 1;
            // For texture capture, render API 11 also loads the Vulkan library, and it is handed the
            // asset manager only if loading succeeded.
            int renderApi = ConfigCache.getInt(103202, 10);
            if (renderApi == 11) {
                VulkanRTSdk.getInstance().systemLoadLibrary();
                if (VulkanRTSdk.getInstance().isSystemLoadSuccess()) {
                    VulkanRTSdk.getInstance().SetAssetManager(activity.getAssets());
                }
            }
        } else if (source == 2) {
            captureSource = 2;
        } else {
            captureSource = 0;
        }
    }

    public int getCaptureSource() {
        return captureSource;
    }

    /**
     * If the native library fails to load, the method returns without setting callbackRegistered,
     * so a later call tries to load and register again.
     */
    public void setMMCodecSdkCallback() {
        if (callbackRegistered) {
            return;
        }

        if (!MMCodecSdk.getInstance().isSystemLoadSuccess()) {
            MMCodecSdk.getInstance().systemLoadLibrary();
        }
        if (!MMCodecSdk.getInstance().isSystemLoadSuccess()) {
            LogUtil.e("PSR IRecorderProtocol", "libMMCodecSdk.so is not loaded, please check the libMMCodecSdk.so is in the correct path");
            return;
        }

        try {
            MMCodecSdk.getInstance().SetCallback(RecordCallback.class, new RecordCallback() {
                @Override
                public void onVideoTime(long[][] startTime, long[][] endTime, VideoCutAudioInfo[] videos) {
                    // Holding the protocol's monitor means only one onVideoTime delivery at a time
                    // runs its result-building code. onStatus does not take this lock.
                    synchronized (IRecorderProtocol.this) {
                        if (startTime != null && startTime.length > 0) {
                            if (videos != null && videos.length == startTime.length) {
                                // The clone is shallow, so the actualTimestamps set below land on
                                // the same VideoCutAudioInfo objects the codec passed in.
                                VideoCutAudioInfo[] videoList = videos.clone();
                                LogUtil.i("PSR IRecorderProtocol", "time array : " + Arrays.deepToString(startTime));
                                for (int k = 0; k < videoList.length; ++k) {
                                    VideoCutAudioInfo video = videoList[k];
                                    long[] start = startTime[k];
                                    long[] end = endTime[k];
                                    // Real times are copied only when the codec returned at least
                                    // as many start values as there are requested timestamps. A
                                    // slot whose requested timestamp is null, such as one filtered
                                    // out by cutAndMergeVideos, stays null.
                                    if (video != null && start != null && video.timestamps != null && video.timestamps.length <= start.length) {
                                        video.actualTimestamps = new Timestamp[video.timestamps.length];
                                        for (int i = 0; i < video.actualTimestamps.length && i < start.length; ++i) {
                                            if (video.timestamps[i] != null) {
                                                video.actualTimestamps[i] = new Timestamp(start[i], end[i]);
                                            }
                                        }
                                    }
                                }

                                // The event tag comes from the first video only; 3 is used when
                                // that video is missing or its eventID is -1.
                                int eventTag = 3;
                                if (videoList[0] != null && videoList[0].eventID != -1) {
                                    eventTag = videoList[0].eventID;
                                }
                                if (recordListener != null) {
                                    JSONArray array = new JSONArray();
                                    for (int i = 0; i < videoList.length; ++i) {
                                        // Each cover frame is taken one second in. A video whose
                                        // info fails to build is left out, so the array can be
                                        // shorter than videoList.
                                        VideoInfo video = createOneVideoInfo(videoList[i]);
                                        if (video != null) {
                                            array.put(video.toJson());
                                        }
                                    }
                                    recordListener.onRecord(eventTag, 0, array.toString());
                                } else {
                                    LogUtil.i("PSR IRecorderProtocol", "listener is empty !!!");
                                }
                            } else {
                                LogUtil.i("PSR IRecorderProtocol", "onVideoCutTime video length not equals");
                            }
                        } else {
                            LogUtil.i("PSR IRecorderProtocol", "onVideoCutTime time is empty");
                        }
                    }
                }

                @Override
                public void onStatus(int code, int speed, VideoCutAudioInfo[] videos) {
                    LogUtil.i("PSR IRecorderProtocol", "statusCode " + code + " , speed : " + speed);
                    // With a speed of 42, the listener gets the status code as its error code and
                    // the text {"speed":42}.
                    int eventTag = 3;
                    if (videos != null && videos[0] != null && videos[0].eventID != -1) {
                        eventTag = videos[0].eventID;
                    }

                    if (recordListener != null) {
                        recordListener.onRecord(eventTag, code, "{\"speed\":" + speed + "}");
                    }
                }
            });
            callbackRegistered = true;
            LogUtil.i("PSR IRecorderProtocol", "setMMCodecSdkCallback success");
        } catch (Exception e) {
            LogUtil.e("PSR IRecorderProtocol", "setMMCodecSdkCallback failed : " + e.getMessage());
        }
    }

    /**
     * Expects a JSON array of edit entries, each seeded with eventTag and the current recordPath.
     * Code -911 means the codec library is not loaded. An empty array makes get(0) throw, which is
     * answered with -1 "video edit info invalid". An eventTag of -1 is reported as 3.
     */
    public void generateMomentVideo(int eventTag, String jsonStr) {
        if (recordListener == null) {
            LogUtil.i("PSR IRecorderProtocol", "please setScreenRecordListener first");
            return;
        }
        // Registering the callback first also loads the native library if it is not yet loaded, so
        // the load check below reflects that attempt.
        setMMCodecSdkCallback();

        if (!MMCodecSdk.getInstance().isSystemLoadSuccess()) {
            recordListener.onRecord(eventTag, -911, "libMMCodecSdk.so is not loaded, please check the libMMCodecSdk.so is in the correct path");
            return;
        }

        List<VideoEditInfo> videoEditInfoList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); ++i) {
                VideoEditInfo videoEditInfo = new VideoEditInfo(eventTag, recordPath);
                videoEditInfo.parseJson(jsonArray.getJSONObject(i));
                videoEditInfoList.add(videoEditInfo);
            }
            if (videoEditInfoList.get(0).srcVideo == null || videoEditInfoList.get(0).srcVideo.isEmpty()) {
                LogUtil.i("PSR IRecorderProtocol", "please invoke startRecord first");
                recordListener.onRecord(eventTag == -1 ? 3 : eventTag, -2, "please invoke startRecord first");
                return;
            }

            // No header or tail clip is added, and the first entry's cover flag decides whether
            // every output gets a cover.
            cutAndMergeVideos(videoEditInfoList, "", "", videoEditInfoList.get(0).cover);
        } catch (Exception e) {
            recordListener.onRecord(eventTag == -1 ? 3 : eventTag, -1, "video edit info invalid");
        }
    }

    /**
     * Runs on the caller's thread and expects {"paths":[...], "timeUs":[...]}. Without timeUs,
     * each cover is taken at 0. If timeUs has fewer entries than paths, getLong throws and the
     * whole request is answered with -1.
     */
    public void generateVideoInfoJson(int eventTag, String json, boolean withCover) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("paths");
            JSONArray timeArray = jsonObject.has("timeUs") ? jsonObject.getJSONArray("timeUs") : null;
            long timeUs = 0;
            JSONArray videoInfoArray = new JSONArray();
            for (int i = 0; i < jsonArray.length(); ++i) {
                String path = jsonArray.getString(i);
                if (timeArray != null) {
                    timeUs = timeArray.getLong(i);
                }
                VideoInfo video = createVideoInfo(path, null, null, timeUs, withCover);
                if (video != null) {
                    videoInfoArray.put(video.toJson());
                } else {
                    LogUtil.i("PSR IRecorderProtocol", "create video info error : " + path);
                }
            }
            recordListener.onRecord(eventTag, 0, videoInfoArray.toString());
        } catch (Exception e) {
            if (recordListener != null) {
                recordListener.onRecord(eventTag, -1, e.getMessage());
            }
        }
    }

    /**
     * The work runs on a new thread and reads an optional boolean "closest" for exact-frame
     * covers. With withCover it answers with an array of {path: coverFilePath} objects. Without
     * it, one object maps each path to its fingerprint, and empty paths give "[]".
     */
    public void generatePandoraJson(int eventTag, String json, boolean withCover) {
        LogUtil.e("PSR IRecorderProtocol", json);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray jsonArray = jsonObject.getJSONArray("paths");
                    JSONArray timeArray = jsonObject.has("timeUs") ? jsonObject.getJSONArray("timeUs") : null;
                    boolean closestFrame = jsonObject.has("closest") && jsonObject.getBoolean("closest");
                    JSONObject hashObject = null;
                    JSONArray coverArray = new JSONArray();
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        String path = jsonArray.getString(i);
                        if (withCover) {
                            JSONObject frameObject = new JSONObject();
                            long timeUs = 0;
                            if (timeArray != null) {
                                timeUs = timeArray.getLong(i);
                            }
                            // toFile is true, so frame holds the bytes of the written cover's file
                            // path rather than image data.
                            byte[] frame = createThumbnail(path, timeUs, true, null, true, closestFrame);
                            // A path without a cover is left out, as in generateVideoInfoJson.
                            if (frame == null) {
                                LogUtil.i("PSR IRecorderProtocol", "create cover error : " + path);
                                continue;
                            }
                            frameObject.put(path, new String(frame));
                            coverArray.put(frameObject);
                        } else {
                            if (hashObject == null) {
                                hashObject = new JSONObject();
                            }
                            hashObject.put(path, getVideoChanceToMD5(path));
                        }
                    }

                    recordListener.onRecord(eventTag, 0, hashObject == null ? coverArray.toString() : hashObject.toString());
                } catch (Exception e) {
                    if (recordListener != null) {
                        recordListener.onRecord(eventTag, -1, e.getMessage());
                    }
                }
            }
        };

        new Thread(r).start();
    }

    /**
     * Builds one native request per edit entry and hands them all to VideoCutMerge. Nothing is
     * reported here on success, while an exception is answered with -911 under the first entry's
     * type, or 3 when that is -1.
     */
    public final void cutAndMergeVideos(List<VideoEditInfo> editInfoList, String headerVideoPath, String tailVideoPath, boolean withCover) {
        VideoCutAudioInfo[] videos = new VideoCutAudioInfo[editInfoList.size()];
        VideoEditInfo firstVideo = editInfoList.get(0);
        try {
            for (int k = 0; k < editInfoList.size(); k++) {
                VideoEditInfo videoEditInfo = editInfoList.get(k);
                videos[k] = new VideoCutAudioInfo();
                String destVideo = videoEditInfo.destVideo;
                // A fresh output path is generated when the entry has type -1, no destination, or
                // a destination file that does not exist.
                if (videoEditInfo.type == -1 || destVideo.isEmpty() || !new File(destVideo).exists()) {
                    destVideo = PathUtil.createVideoFilePath(k, 5);
                }

                // The callbacks registered in setMMCodecSdkCallback read the first video's eventID
                // to choose the event tag.
                videos[k].eventID = videoEditInfo.type;
                videos[k].withCover = withCover;
                videos[k].tailVideoPath = tailVideoPath;
                videos[k].speed = videoEditInfo.speed;
                videos[k].headerVideoPath = headerVideoPath;
                videos[k].srcVideoPath = videoEditInfo.srcVideo;
                videos[k].destVideoPath = destVideo;
                videos[k].srcAudioFilePath = videoEditInfo.bgmFilePath;
                videos[k].timestamps = new Timestamp[videoEditInfo.timestamps.length];
                for (int i = 0; i < videos[k].timestamps.length; ++i) {
                    // Segments shorter than 3000 time units are dropped but leave a null slot. A
                    // segment from 1000 to 3500 lasts 2500, so its slot stays null while the array
                    // keeps its original length.
                    long duration = videoEditInfo.timestamps[i].endTime - videoEditInfo.timestamps[i].startTime;
                    if (duration >= 3000) {
                        videos[k].timestamps[i] = new Timestamp();
                        videos[k].timestamps[i].startTime = videoEditInfo.timestamps[i].startTime;
                        videos[k].timestamps[i].endTime = videoEditInfo.timestamps[i].endTime;
                    } else {
                        LogUtil.e("PSR IRecorderProtocol", "timestamp filtered by the limit of 3000");
                    }
                }
            }

            MMCodecSdk.getInstance().VideoCutMerge(videos);
            // Clearing recordPath means a later generateMomentVideo seeds its entries with null
            // until recordPath is set again.
            recordPath = null;
        } catch (Exception e) {
            LogUtil.e("PSR IRecorderProtocol", e.getMessage());
            int eventTag = 3;
            if (firstVideo != null && firstVideo.type != -1) {
                eventTag = firstVideo.type;
            }
            recordListener.onRecord(eventTag, -911, e.getMessage());
        }
    }

    /**
     * The output is "merge_" plus the source name in the source's folder, and if that file already
     * exists its path is returned at once. Header and tail are each transcoded, and the merge
     * starts in whichever transcode callback finishes second.
     */
    public void videoMergeInner(int eventTag, String src, String header, String tail) {
        if (src == null || src.isEmpty()) {
            recordListener.onRecord(eventTag, -2, "src path is empty");
            return;
        }
        if ((header == null || header.isEmpty()) && (tail == null || tail.isEmpty())) {
            recordListener.onRecord(eventTag, -1, "header and tail both empty");
            return;
        }
        String path = PathUtil.getFileDir(src);
        String name = PathUtil.getFileName(src);
        StringBuffer destPath = new StringBuffer();
        destPath.append(path).append(File.separator).append("merge_").append(name);
        File file = new File(destPath.toString());
        if (file.exists()) {
            dispatchResult(eventTag, 0, file.getAbsolutePath());
            return;
        }

        // One-element arrays let the anonymous listeners write the results. "init" marks a side
        // that has not finished yet: if the header finishes first, it waits, and the tail's
        // callback then sees both results and merges.
        final String[] headNewPath = new String[]{"init"};
        final String[] tailNewPath = new String[]{"init"};
        try {
            // VideoUtilExt is loaded by reflection, so it can be absent at runtime. That, or a
            // failed transcode call, ends the request with -1.
            Class<?> classVideoUtilExt = Class.forName("com.rallaria.pandora.srp.ext.VideoUtilExt");
            Method methodTransCoder = classVideoUtilExt.getMethod("transCoder", String.class, String.class, VideoUtil.OnTransCodeListener.class, boolean.class);
            methodTransCoder.invoke(null, header, src, new VideoUtil.OnTransCodeListener() {
                @Override
                public void onTransResult(String result) {
                    headNewPath[0] = result;
                    if (!"init".equals(tailNewPath[0])) {
                        VideoMergeNdk(eventTag, src, destPath.toString(), headNewPath[0], tailNewPath[0]);
                    }
                }
            }, true);

            methodTransCoder.invoke(null, tail, src, new VideoUtil.OnTransCodeListener() {
                @Override
                public void onTransResult(String result) {
                    tailNewPath[0] = result;
                    if (!"init".equals(headNewPath[0])) {
                        VideoMergeNdk(eventTag, src, destPath.toString(), headNewPath[0], tailNewPath[0]);
                    }
                }
            }, false);
        } catch (Exception e) {
            LogUtil.e("PSR IRecorderProtocol", "not found VideoUtilExt and ignore header and tail operate : " + e.getMessage());
            dispatchResult(eventTag, -1, "transCode exception: " + e.getMessage());
        }
    }

    /**
     * Uses the same "merge_" output name and early return as videoMergeInner. The image becomes a
     * short clip that is merged as the header when header is true and as the tail otherwise, with
     * the other side passed as null.
     */
    public void videoMergeImage(int eventTag, String src, String imagePath, boolean header) {
        if (src == null || src.isEmpty()) {
            dispatchResult(eventTag, -2, "src path is empty");
            return;
        }
        if (imagePath == null || imagePath.isEmpty()) {
            dispatchResult(eventTag, -1, "img path is empty");
            return;
        }
        String path = PathUtil.getFileDir(src);
        String name = PathUtil.getFileName(src);
        StringBuffer destPath = new StringBuffer();
        destPath.append(path).append(File.separator).append("merge_").append(name);
        File file = new File(destPath.toString());
        if (file.exists()) {
            dispatchResult(eventTag, 0, file.getAbsolutePath());
            return;
        }

        String role = header ? "header" : "tail";

        try {
            ImageToVideoConverter converter = new ImageToVideoConverter();
            converter.convert(imagePath, src, new VideoUtil.OnTransCodeListener() {
                @Override
                public void onTransResult(final String result) {
                    // An empty conversion result ends the request with -1, and no merge is
                    // attempted.
                    if (result == null || result.isEmpty()) {
                        LogUtil.e("PSR IRecorderProtocol", role + " transCode failed, result is null");
                        dispatchResult(eventTag, -1, role + " transCode failed");
                        return;
                    }

                    if (header) {
                        VideoMergeNdk(eventTag, src, destPath.toString(), result, null);
                    } else {
                        VideoMergeNdk(eventTag, src, destPath.toString(), null, result);
                    }
                }
            }, header);

        } catch (Exception e) {
            LogUtil.e("PSR IRecorderProtocol", "ImageToVideoConverter.transCoder failed (" + role + "): " + e.getMessage());
            e.printStackTrace();
            dispatchResult(eventTag, -1, role + " transCode exception: " + e.getMessage());
        }
    }

    /**
     * Error codes: -19 for low disk space and -17 when no screen-capture activity resolves.
     * recordType is stored only after the disk check passes. handleActivityResult later reads it
     * to build the record path. The consent screen is started from the given activity; false
     * means an error was answered instead.
     */
    public boolean requestScreenCapture(int type, Activity from) {
        if (recordListener == null) {
            LogUtil.e("PSR MediaProjectionMgr", "please setRecordListener first !!!");
        }

        // A failed disk check is reported under event tag 1 with code -19, and nothing is
        // launched.
        if (!isFreeDiskSpaceEnough()) {
            if (recordListener != null) {
                recordListener.onRecord(1, -19, "");
            }
            return false;
        }

        // 申请屏幕录制权限
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        assert mediaProjectionManager != null;
        Intent permissionIntent = mediaProjectionManager.createScreenCaptureIntent();

        recordType = type;
        // Two separate lookups must both find the consent screen; each failure has its own -17
        // message.
        if (activity.getPackageManager().resolveActivity(permissionIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            recordListener.onRecord(1, -17, "unknown permission deny");
            return false;
        } else {
            boolean success = permissionIntent.resolveActivityInfo(activity.getPackageManager(), 0) != null;
            if (!success) {
                recordListener.onRecord(1, -17, "cant pull media project permission dialog");
                return false;
            }

            // Request code 111 identifies this consent screen when its result comes back.
            from.startActivityForResult(permissionIntent, 111);
        }
        return true;
    }

    public void setMinAvailableSpaceMB(int spaceMB) {
        this.minAvailableSpaceMB = Math.max(0, spaceMB);
    }

    /**
     * Free space is cut down to whole megabytes before comparing: with a 500 MB minimum, 499.9 MB
     * free becomes 499 and the check fails.
     */
    public boolean isFreeDiskSpaceEnough() {
        return minAvailableSpaceMB <= 0 || (int) ResUtil.getFreeDiskSpaceMB() >= minAvailableSpaceMB;
    }

    /**
     * Both merge paths end here; header or tail may be null when only one side is merged.
     */
    public native void VideoMergeNdk(int eventTag, String src, String destPath, String header, String tail);

    /**
     * Keeps the arguments of a gallery save across the permission dialog. requestCode holds the
     * caller's eventTag.
     */
    private class PermissionCallback implements StatusCallback {
        private final IRecorderProtocol protocol;
        private final boolean isPicture;
        private final String filePath;
        private final String fileName;
        private final MediaScannerConnection.OnScanCompletedListener listener;
        private final int requestCode;

        PermissionCallback(IRecorderProtocol protocol, boolean isPicture, String filePath, String fileName, MediaScannerConnection.OnScanCompletedListener listener, int requestCode) {
            this.protocol = protocol;
            this.isPicture = isPicture;
            this.filePath = filePath;
            this.fileName = fileName;
            this.listener = listener;
            this.requestCode = requestCode;
        }

        @Override
        public void onStatus(String permission, boolean success) {
            // A granted permission retries the same save on a new thread, while a denial is
            // answered with -17 under the original event tag.
            if (success) {
                new Thread(new PermissionRetryTask(this)).start();
            } else {
                recordListener.onRecord(requestCode, -17, "WRITE_EXTERNAL_STORAGE denied");
            }
        }
    }

    /**
     * Repeats the save with the arguments kept in the callback, using the outer instance's
     * activity.
     */
    private class PermissionRetryTask implements Runnable {
        private final PermissionCallback callback;

        PermissionRetryTask(PermissionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            if (callback.isPicture) {
                ResUtil.saveImageToAlbum(activity, callback.filePath, callback.fileName, callback.listener);
            } else {
                ResUtil.saveVideoToAlbum(activity, callback.filePath, callback.fileName, callback.listener);
            }
        }
    }
}

/*
 * Builds a header or tail clip whose size, H.264 profile and audio channel count match a reference
 * video. transCoder reads the reference's tracks with MediaExtractor. It then either re-exports
 * the head file as video with its audio, or turns the head file into a one-second still image, and
 * exports the result through TAVExporter. The result path or null reaches the listener, either
 * from the export callbacks or directly on early failures. An existing output file is returned
 * without exporting again.
 */
package com.rallaria.pandora.srp.ext;

import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.tencent.tav.core.AssetExportSession;
import com.tencent.tav.core.ExportConfig;
import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tavkit.component.TAVExporter;
import com.tencent.tavkit.composition.TAVClip;
import com.tencent.tavkit.composition.TAVComposition;
import com.tencent.tavkit.composition.resource.TAVAssetTrackResource;
import com.tencent.tavkit.composition.resource.TAVImageTrackResource;
import com.tencent.tavkit.utils.ListUtils;
import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.VideoUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.util.List;

/***
 * 相关工具类
 * 扩展类
 */
public class VideoUtilExt {
    private static final String TAG = "PSR VideoUtilExt";

    /**
     * Returns -1 only for a null retriever; a missing key gives null, and Integer.parseInt then
     * throws NumberFormatException.
     */
    private static int findMediaFormat(MediaMetadataRetriever mediaMetadataRetriever, int key) {
        if (mediaMetadataRetriever == null) return -1;
        String mediaRes = mediaMetadataRetriever.extractMetadata(key);
        return Integer.parseInt(mediaRes);
    }

    /**
     * Returns -1 when the format is null or lacks the key.
     */
    private static int findMediaFormat(MediaFormat mediaFormat, String key) {
        if (mediaFormat == null) return -1;
        if (mediaFormat.containsKey(key)) {
            return mediaFormat.getInteger(key);
        }

        return -1;
    }

    public static void transCoder(String headFilePath, String compareFilePath, VideoUtil.OnTransCodeListener listener, boolean isHeaderTrans) {
        // Without a listener nothing can be reported, so the call only logs.
        if (listener == null) {
            LogUtil.e(TAG, "listener is null");
            return;
        }

        if (headFilePath == null || compareFilePath == null || headFilePath.isEmpty() || compareFilePath.isEmpty()) {
            listener.onTransResult(null);
            return;
        }

        // The output is the video dir plus the head file's name with _header.mp4 or _tail.mp4
        // appended; for example, a returned name intro gives intro_header.mp4.
        String outputDir = PathUtil.getVideoPathDir(5, false);
        String fileName = PathUtil.getFileName(headFilePath);
        File file = null;
        if (isHeaderTrans) {
            file = new File(outputDir + fileName + "_header.mp4");
        } else {
            file = new File(outputDir + fileName + "_tail.mp4");
        }

        LogUtil.i(TAG, file.getAbsolutePath());

        // An existing output is reused as is, even if the reference video has changed since.
        if (file.exists()) {
            listener.onTransResult(file.getAbsolutePath());
            return;
        }

        MediaExtractor mediaExtractor = null;
        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(compareFilePath.trim());

            MediaFormat videoMediaFormat = null;
            // -1 marks a value not found; audio falls back to one channel when there is no audio
            // track.
            int width = -1, height = -1, profile = -1, audioChannelCount = 1;

            // Later tracks overwrite earlier ones, so with several video tracks the last one sets
            // the size and profile.
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                videoMediaFormat = mediaExtractor.getTrackFormat(i);
                String mime = videoMediaFormat.getString(MediaFormat.KEY_MIME);

                if (mime.startsWith("video")) {
                    profile = findMediaFormat(videoMediaFormat, MediaFormat.KEY_PROFILE);
                    width = findMediaFormat(videoMediaFormat, MediaFormat.KEY_WIDTH);
                    height = findMediaFormat(videoMediaFormat, MediaFormat.KEY_HEIGHT);
                } else if (mime.startsWith("audio")) {
                    // An audio track without a channel count sets this to -1, which goes to the
                    // export config as is.
                    audioChannelCount = findMediaFormat(videoMediaFormat, MediaFormat.KEY_CHANNEL_COUNT);
                }
            }

            // This holds the last track's format of any kind, so it is null only for a file with
            // no tracks. An audio-only file is caught by the width check below.
            if (videoMediaFormat == null) {
                LogUtil.e(TAG, "can not found compare video track");
                listener.onTransResult(null);
                return;
            }

            if (width == -1 || height == -1) {
                listener.onTransResult(null);
                LogUtil.e(TAG, "width : " + width + ", height : " + height + ", profile : " + profile);
                return;
            }

            TAVComposition composition = new TAVComposition();
            if (isHeaderTrans) {
                // Header case: the head file is a video whose audio and video go in from the same
                // clip list.
                TAVAssetTrackResource video = new TAVAssetTrackResource(headFilePath.trim());
                TAVClip videoClip = new TAVClip(video);
                List<TAVClip> clips = ListUtils.listWithObjects(videoClip);
                composition.addVideoChannel(clips);
                composition.addAudioChannel(clips);
            } else {
                // Tail case: the head file is an image shown for one second, decoded at the
                // reference size, with no audio channel.
                TAVImageTrackResource image = new TAVImageTrackResource(headFilePath.trim(), CMTime.fromSeconds(1.0F));
                image.setImageDecodeSize(new CGSize(width, height));
                TAVClip imageClip = new TAVClip(image);
                List<TAVClip> clips = ListUtils.listWithObjects(imageClip);
                composition.addVideoChannel(clips);
            }

            TAVExporter exporter = new TAVExporter();
            ExportConfig config = new ExportConfig(width, height);
            config.setAudioChannelCount(audioChannelCount);
            config.setVideoIFrameInterval(1);
            config.setFixOutputSize(false);
            config.setFixOutputAlignment(false);
            // High profile is used only when the reference is AVC High; a missing profile (-1)
            // gives false.
            config.setHighProfile(profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
            exporter.setExportListener(new TAVExporter.ExportListener() {
                @Override
                public void onExportStart() {
                    LogUtil.i(TAG, "export start");
                }

                @Override
                public void onExporting(float progress) {

                }

                @Override
                public void onExportCompleted(String savePath) {
                    listener.onTransResult(savePath);
                }

                // A cancelled export reports nothing to the listener.
                @Override
                public void onExportCancel() {
                }

                @Override
                public void onExportError(AssetExportSession session) {
                    if (session != null && session.getThrowable() != null) {
                        LogUtil.e(TAG, "errorCode : " + session.getErrCode() + ", msg : " + session.getThrowable().getMessage());
                    }
                    listener.onTransResult(null);
                }
            });

            // The extractor is released in finally once export returns; it was needed only to read
            // the formats.
            exporter.export(composition, file.getAbsolutePath(), config);
        } catch (Exception e) {
            // Any exception, including one from setDataSource on a bad path, reports null.
            listener.onTransResult(null);
            LogUtil.e(TAG, e.getMessage());
        } finally {
            if (mediaExtractor != null) {
                mediaExtractor.release();
            }
        }
    }
}

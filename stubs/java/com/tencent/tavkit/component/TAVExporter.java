/* Stand-in for the Tencent TAV video kit, which no registry serves: only the members that VideoUtilExt calls. */
package com.tencent.tavkit.component;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.rallaria.srp.screenrecord.ImageToVideoConverter;
import com.tencent.tav.core.AssetExportSession;
import com.tencent.tav.core.ExportConfig;
import com.tencent.tavkit.composition.TAVClip;
import com.tencent.tavkit.composition.TAVComposition;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the first clip of a composition's video channel to an mp4: an image clip is encoded at
 * the export size for its duration; a media clip has its video track, and its audio track when it
 * is also in the audio channel, copied as they are (this stand-in does not rescale them).
 */
public class TAVExporter {
    private ExportListener listener;

    public interface ExportListener {
        void onExportStart();

        void onExporting(float progress);

        void onExportCompleted(String savePath);

        void onExportCancel();

        void onExportError(AssetExportSession session);
    }

    public void setExportListener(ExportListener listener) {
        this.listener = listener;
    }

    public void export(TAVComposition composition, String outPath, ExportConfig config) {
        listener.onExportStart();
        try {
            TAVClip clip = composition.videoClips.get(0);
            if (clip.image != null) {
                if (!new ImageToVideoConverter().encode(clip.image.path, config.width, config.height, clip.image.duration.timeUs, outPath)) {
                    throw new IOException("can not decode " + clip.image.path);
                }
            } else {
                copyTracks(clip.asset.path, composition.audioClips.contains(clip), outPath);
            }
            listener.onExporting(1.0F);
            listener.onExportCompleted(outPath);
        } catch (Exception e) {
            listener.onExportError(new AssetExportSession(-1, e));
        }
    }

    private static void copyTracks(String src, boolean withAudio, String outPath) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            extractor.setDataSource(src);
            int[] tracks = new int[extractor.getTrackCount()];
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                boolean copied = mime.startsWith("video/") || (withAudio && mime.startsWith("audio/"));
                tracks[i] = copied ? muxer.addTrack(format) : -1;
            }
            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(1 << 20);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i] < 0) {
                    continue;
                }
                extractor.selectTrack(i);
                buffer.clear();
                int size;
                while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                    info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
                    muxer.writeSampleData(tracks[i], buffer, info);
                    buffer.clear();
                    extractor.advance();
                }
                extractor.unselectTrack(i);
            }
            muxer.stop();
        } finally {
            muxer.release();
            extractor.release();
        }
    }
}

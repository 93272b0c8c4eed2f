/*
 * Turns a still image into an AVC mp4. convert reads the reference video's size, builds the output
 * path and calls encode, then reports to the listener exactly once, passing null on failure or
 * exception. encode decodes and scales the bitmap, converts it into a single NV12-ordered byte
 * frame, and feeds that same frame to a MediaCodec encoder again and again while draining the
 * encoder's output into a MediaMuxer. Codec and muxer are released in finally whether encoding
 * succeeds or throws.
 */
package com.rallaria.srp.screenrecord;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.rallaria.pandora.srp.util.PathUtil;
import com.rallaria.pandora.srp.util.VideoUtil;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Turns a still image into a one-second H.264 clip at the size of a reference video, so that it
 * can be merged before or after that video.
 */
public class ImageToVideoConverter {
    private static final String TAG = "PSR ImageToVideoConverter";
    /**
     * The frame count is durationUs × 30 / 1,000,000, so 1,000,000 µs gives 30 frames.
     */
    private static final int FRAME_RATE = 30;
    /**
     * Each dequeue waits at most 10 ms; a timeout just moves the loop on.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * The clip goes to CutMerge/&lt;image name&gt;_header.mp4 or _tail.mp4. The listener gets its path,
     * or null when the reference video or the image cannot be read or encoded.
     */
    public void convert(String imagePath, String refVideo, VideoUtil.OnTransCodeListener listener, boolean header) {
        String result = null;
        try {
            Point size = VideoUtil.getRetrieverVideoWidthHeight(refVideo);
            String dest = PathUtil.getVideoPathDir(5, false) + PathUtil.getFileName(imagePath) + (header ? "_header.mp4" : "_tail.mp4");
            // 1000000L is the clip length in microseconds, one second.
            if (size != null && encode(imagePath, size.x, size.y, 1000000L, dest)) {
                result = dest;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "convert failed: " + e.getMessage());
        }
        // Sits outside the try, so the listener is called on this thread even after an exception,
        // with null.
        listener.onTransResult(result);
    }

    /**
     * Encodes the image, scaled to width x height (rounded down to even sizes), as durationUs of
     * video at 30 frames a second into an mp4 at outPath. Returns false if the image cannot be
     * decoded.
     */
    public boolean encode(String imagePath, int width, int height, long durationUs, String outPath) throws IOException {
        Bitmap image = BitmapFactory.decodeFile(imagePath);
        // Clearing the low bit makes sizes even, as the 4:2:0 chroma planes require; for example
        // 1081 becomes 1080.
        width &= ~1;
        height &= ~1;
        if (image == null || width <= 0 || height <= 0) {
            return false;
        }
        byte[] frame = toNv12(Bitmap.createScaledBitmap(image, width, height, true));
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Four bits per pixel; for example 1920 × 1080 gives 8,294,400.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // An input buffer must hold one whole frame, which is width × height × 3 / 2 bytes.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frame.length);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaMuxer muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // At least one frame, even when durationUs is below one frame period.
            int frames = (int) Math.max(1, durationUs * FRAME_RATE / 1000000L);
            int queued = 0;
            int track = -1;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                // queued runs up to frames inclusive. Passes 0 to frames − 1 queue the image at
                // timestamp queued × 1,000,000 / 30 (frame 1 at 33,333 µs); the extra pass queues
                // the empty end-of-stream buffer. After that, the loop only drains output.
                if (queued <= frames) {
                    int in = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        if (queued < frames) {
                            ByteBuffer buffer = codec.getInputBuffer(in);
                            buffer.clear();
                            buffer.put(frame);
                            codec.queueInputBuffer(in, 0, frame.length, queued * 1000000L / FRAME_RATE, 0);
                        } else {
                            codec.queueInputBuffer(in, 0, 0, durationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        }
                        queued++;
                    }
                }
                int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                // The muxer track has to be added from the encoder's output format, and the muxer
                // started, before any sample is written. This happens once: on the format-change
                // signal or on the first output buffer.
                if (track < 0 && (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || out >= 0)) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                }
                if (out >= 0) {
                    // Codec-config buffers are skipped because that data travels in the track
                    // format, and empty buffers are skipped too.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(out), info);
                    }
                    codec.releaseOutputBuffer(out, false);
                    // The loop ends only when the end-of-stream flag comes out of the encoder.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            // stop writes out the mp4 structure; the file is not complete without it.
            muxer.stop();
            return true;
        } finally {
            codec.release();
            muxer.release();
        }
    }

    /**
     * The output is a Y plane of width × height bytes, followed by interleaved U,V pairs, one pair
     * per 2×2 block taken from the block's top-left pixel. A 4×2 image gives 8 Y bytes plus 2
     * pairs, 12 bytes in all.
     */
    private static byte[] toNv12(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                // BT.601 limited-range integer formulas. For white (255, 255, 255): Y = ((220 ×
                // 255 + 128) >> 8) + 16 = 235, and the U weights sum to 0, so U = 128.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}

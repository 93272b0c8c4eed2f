package com.rallaria.srp.screenrecord;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 encoder fed through an input Surface. Its output goes to the host's video track.
 */
public abstract class BaseEncoder extends Encoder {

    public int width;
    public int height;
    public int bitrate;
    public volatile boolean running;
    public volatile boolean paused;
    public volatile boolean stopRequested;
    public volatile boolean frameReady;
    public boolean endOfStream;
    public final Object monitor = new Object();
    public MediaCodec mediaCodec;
    public int trackIndex = -1;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Started by an encoder whose codec is not started by its start(): it starts the codec and
     * drains its output until a stop is requested.
     */
    public final Thread encoderThread = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                mediaCodec.start();
            } catch (Exception e) {
                LogUtil.e("PSR BaseEncoder", "codec start failed", e);
                onStartFailed();
                return;
            }
            while (!stopRequested) {
                drainEncoder();
                synchronized (monitor) {
                    try {
                        monitor.wait(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }, "GR-VideoEncoder");

    public BaseEncoder(ScreenRecorder host, Encoder.EncoderCallback callback, int width, int height, int bitrate) {
        super(host, callback);
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }

    /**
     * Configures an encoder of width x height at the bitrate, with a key frame each second, and
     * returns its input Surface. The codec is not started.
     */
    public Surface createInputSurface(String mime, int fps) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mediaCodec = MediaCodec.createEncoderByType(mime);
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        onInit();
        return mediaCodec.createInputSurface();
    }

    /**
     * Writes every output buffer ready now to the host. Before the codec has started, or after it
     * is released, it does nothing.
     */
    public void drainEncoder() {
        synchronized (bufferInfo) {
            MediaCodec codec = mediaCodec;
            if (codec == null) {
                return;
            }
            try {
                while (true) {
                    int index = codec.dequeueOutputBuffer(bufferInfo, 0);
                    if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        return;
                    }
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        trackIndex = host.addTrack(codec.getOutputFormat());
                        continue;
                    }
                    if (index < 0) {
                        continue;
                    }
                    ByteBuffer data = codec.getOutputBuffer(index);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        bufferInfo.size = 0;
                    }
                    if (bufferInfo.size > 0 && data != null && trackIndex >= 0) {
                        data.position(bufferInfo.offset);
                        data.limit(bufferInfo.offset + bufferInfo.size);
                        if (host.writeSampleData(trackIndex, data, bufferInfo)) {
                            onFrameAvailable(bufferInfo.presentationTimeUs, width, height);
                        }
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        endOfStream = true;
                        return;
                    }
                }
            } catch (IllegalStateException e) {
                // the codec is not running (yet, or any more)
            }
        }
    }

    @Override
    public void start() throws IOException {
    }

    /**
     * Ends the input stream and drains the codec until its end of stream, for at most half a
     * second.
     */
    @Override
    public void stop() {
        synchronized (monitor) {
            stopRequested = true;
            monitor.notifyAll();
        }
        onStop();
        MediaCodec codec = mediaCodec;
        if (codec == null) {
            return;
        }
        try {
            codec.signalEndOfInputStream();
            for (int i = 0; i < 50 && !endOfStream; i++) {
                drainEncoder();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            LogUtil.e("PSR BaseEncoder", "stop failed", e);
            callback.onStopFail(this);
        }
    }

    @Override
    public void release() {
        synchronized (bufferInfo) {
            if (mediaCodec != null) {
                try {
                    mediaCodec.stop();
                } catch (Exception e) {
                    // not started
                }
                mediaCodec.release();
                mediaCodec = null;
            }
        }
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        synchronized (monitor) {
            paused = false;
            monitor.notifyAll();
        }
    }

    @Override
    public void onStartFailed() {
        callback.onDisplayFail();
    }

    public void onStop() {
    }

    public void onInit() {
    }

    public void onFrameAvailable(long presentationTimeUs, int width, int height) {
    }

    /**
     * Game render-thread hooks; encoders fed by the game override them.
     */
    public void drawFrame() {
    }

    public void requestFrame() {
    }

    public void clearFrames() {
    }

    public void changeCaptureTexture(long textureId, int width, int height) {
    }
}

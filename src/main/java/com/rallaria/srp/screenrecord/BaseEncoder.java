package com.rallaria.srp.screenrecord;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;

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
     * Writes the output ready now to the host. Before the codec has started, or after it is
     * released, it does nothing.
     */
    public void drainEncoder() {
        try {
            if (drainCodec()) {
                endOfStream = true;
            }
        } catch (IllegalStateException e) {
            // the codec is not running (yet, or any more)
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

package com.rallaria.srp.screenrecord;

import android.media.MediaCodec;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encoder fed with ByteBuffers (PCM). Its output goes to the host's track.
 */
public abstract class EncoderHost extends Encoder {

    public volatile boolean inputEnded;
    public volatile boolean started;
    public volatile boolean running;
    public volatile boolean stopped;
    public volatile boolean paused;
    public final Object lock = new Object();
    public long lastPresentationTimeUs;

    public EncoderHost(ScreenRecorder host, Encoder.EncoderCallback callback) {
        super(host, callback);
    }

    public abstract void onPrepare();

    public abstract void startEncoder() throws IOException;

    public abstract void onFrameAvailable(long presentationTimeUs, int index, int size);

    public abstract void onEndOfStream();

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    @Override
    public void start() throws IOException {
        onPrepare();
        startEncoder();
        if (mediaCodec == null) {
            onStartFailed();
            return;
        }
        running = true;
        onStart();
    }

    /**
     * Leaves the muxer to the other tracks and reports the audio failure.
     */
    @Override
    public void onStartFailed() {
        host.removeEncoder(this);
        callback.onAudioRecordFail();
    }

    /**
     * Queues size bytes of buf as one input buffer. Nothing is queued after the end of stream.
     */
    public void encode(ByteBuffer buf, int size, long presentationTimeUs) {
        synchronized (bufferInfo) {
            if (inputEnded || mediaCodec == null) {
                return;
            }
            int index = mediaCodec.dequeueInputBuffer(10000);
            if (index < 0) {
                return;
            }
            ByteBuffer input = mediaCodec.getInputBuffer(index);
            input.clear();
            int length = Math.min(size, input.remaining());
            if (buf != null && length > 0) {
                buf.position(0);
                buf.limit(length);
                input.put(buf);
            }
            mediaCodec.queueInputBuffer(index, 0, Math.max(length, 0), presentationTimeUs, 0);
        }
    }

    /**
     * Writes the output ready now to the host.
     */
    public void drain() {
        if (drainCodec()) {
            onEndOfStream();
        }
        started = trackIndex >= 0;
    }

    /**
     * Monotonic time of the sample read now, on the clock of the video frames.
     */
    public long getPresentationTimeUs() {
        long now = System.nanoTime() / 1000L;
        if (now < lastPresentationTimeUs) {
            now = lastPresentationTimeUs;
        }
        lastPresentationTimeUs = now;
        return now;
    }

    /**
     * Ends the audio loop, queues the end of stream and drains what is left.
     */
    @Override
    public void stop() {
        synchronized (lock) {
            stopped = true;
            lock.notifyAll();
        }
        try {
            synchronized (bufferInfo) {
                if (mediaCodec != null && !inputEnded) {
                    inputEnded = true;
                    int index = mediaCodec.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        mediaCodec.queueInputBuffer(index, 0, 0, getPresentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                }
                drain();
            }
        } catch (Exception e) {
            LogUtil.e("PSR EncoderHost", "stop failed", e);
            callback.onStopFail(this);
        }
        running = false;
        onStop();
    }

    @Override
    public void pause() {
        synchronized (lock) {
            paused = true;
        }
        onPause();
    }

    /**
     * onStart starts the source again; the running audio thread wakes on lock.
     */
    @Override
    public void resume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
        onStart();
    }
}

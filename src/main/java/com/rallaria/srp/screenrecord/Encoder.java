package com.rallaria.srp.screenrecord;

import android.media.MediaCodec;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Root of the encoders. Each one registers with its muxer (the host) and is started on a worker
 * thread by startThread.
 */
public abstract class Encoder {

    /**
     * Reports of the encoders and of their capture relays to the recording service.
     */
    public interface EncoderCallback {
        void onStartSuccess();

        void onStopFail(Encoder encoder);

        void onVirtualDisplayFail();

        void onWindowSurfaceFail();

        void onDisplayFail();

        void onAudioRecordFail();

        void onOffscreenSurfaceError();

        void onWindowSurfaceError();

        void onCaptureReady();
    }

    public final ScreenRecorder host;
    public final EncoderCallback callback;
    public MediaCodec mediaCodec;
    public int trackIndex = -1;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public Encoder(ScreenRecorder host, EncoderCallback callback) {
        this.host = host;
        this.callback = callback;
        if (host != null) {
            host.addEncoder(this);
        }
    }

    public abstract void start() throws IOException;

    public abstract void stop();

    /**
     * Writes every output buffer of the codec ready now to the host's track, which the first
     * output format adds. Returns true at the end of the stream.
     */
    public boolean drainCodec() {
        synchronized (bufferInfo) {
            MediaCodec codec = mediaCodec;
            if (codec == null) {
                return false;
            }
            while (true) {
                int index = codec.dequeueOutputBuffer(bufferInfo, 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return false;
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
                    host.writeSampleData(trackIndex, data, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
            }
        }
    }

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

    public abstract void pause();

    public abstract void resume();

    /**
     * A start that throws ends here. A video encoder reports a display failure, an audio encoder
     * an audio failure.
     */
    public abstract void onStartFailed();

    /**
     * Runs start() on a new thread of the given name, since start may wait for the capture.
     */
    public void startThread(final String name) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    start();
                } catch (Exception e) {
                    LogUtil.e("PSR Encoder", name + " start failed", e);
                    onStartFailed();
                }
            }
        }, name).start();
    }
}

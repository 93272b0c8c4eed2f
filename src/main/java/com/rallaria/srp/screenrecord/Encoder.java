package com.rallaria.srp.screenrecord;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;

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

    public Encoder(ScreenRecorder host, EncoderCallback callback) {
        this.host = host;
        this.callback = callback;
        if (host != null) {
            host.addEncoder(this);
        }
    }

    public abstract void start() throws IOException;

    public abstract void stop();

    public abstract void release();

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

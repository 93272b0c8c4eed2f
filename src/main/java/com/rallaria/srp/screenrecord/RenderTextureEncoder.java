/*
 * Encodes frames through a RenderTextureRecorder that is given the codec input surface, passing
 * texture IDs to it through the static RenderTextureRecorder.frameQueue. start() only launches
 * captureRunnable. That thread sets up the codec, creates the recorder on its first active pass
 * and drains the codec in a loop, queuing negative control values at start, stop and exit. LOCK
 * guards codec setup and teardown against release(), and the loop also waits on it while paused
 * and between drains. requestFrame() and changeCaptureTexture() feed or reset the queue.
 */
package com.rallaria.srp.screenrecord;

import android.view.Surface;

import com.rallaria.pandora.srp.sdk.VulkanRTSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class RenderTextureEncoder extends BaseEncoder {

    /**
     * Codec input surface, created on the capture thread and handed to the RenderTextureRecorder.
     */
    public Surface surface;
    /**
     * Static, so every instance shares it, including the wake-ups from resume() and stop().
     */
    public static final Object LOCK = new Object();

    // 管理渲染线程
    public RenderTextureRecorder dataFetcher;

    /**
     * Defaults to 30 fps. The codec is configured with it, and it also sets how long the capture
     * thread waits between drains.
     */
    public int frameRate = ConfigCache.getInt(100025, 30);

    @Override
    public void clearFrames() {
        // The queue is static and shared; it is cleared only once this encoder's recorder exists.
        if (dataFetcher != null) {
            RenderTextureRecorder.frameQueue.clear();
        }
    }

    @Override
    public void requestFrame() {
        // Needs a running encoder with a recorder. An assigned texture is queued as it is;
        // otherwise, while the ID is still 0, it is looked up in config 102202 and queued only
        // when non-zero. For example, a lookup that returns 0 queues nothing, and the next call
        // looks again.
        if (running && dataFetcher != null) {
            if (dataFetcher.textureAssigned) {
                RenderTextureRecorder.frameQueue.offer(dataFetcher.textureId);
            } else {
                if (dataFetcher.textureId == 0L) {
                    dataFetcher.textureId = ConfigCache.getLong(102202, 0L);
                }
                long textureId = dataFetcher.textureId;
                if (textureId != 0L) {
                    RenderTextureRecorder.frameQueue.offer(textureId);
                }
            }
        }
    }

    @Override
    public void release() {

        LogUtil.e("PSR MediaRenderTextureEncoder", "release");
        // The render SDK is paused only when a recorder exists and config 103202, default 10,
        // equals 11.
        if (dataFetcher != null) {
            int mgrType = ConfigCache.getInt(103202, 10);
            if (mgrType == 11) {
                LogUtil.e("PSR GetRenderTextureData", "RenderPause");
                VulkanRTSdk.getInstance().Pause();
            }
        }

        // super.release() runs under LOCK so it cannot overlap the capture thread's codec setup or
        // final teardown.
        synchronized (LOCK) {
            super.release();
        }
    }

    @Override
    public void changeCaptureTexture(long textureId, int width, int height) {
        // Only a different ID on a running encoder with a recorder counts; the queue is cleared so
        // IDs of the old texture are not used.
        if (running && dataFetcher != null && dataFetcher.textureId != textureId) {
            dataFetcher.textureId = textureId;
            LogUtil.v("PSR GetRenderTextureData", "changeCaptureTexture: mTextureId:" + dataFetcher.textureId);
            RenderTextureRecorder.frameQueue.clear();
        }
    }

    public RenderTextureEncoder(ScreenRecorder host, Encoder.EncoderCallback callback, int width, int height, int bitrate) {
        super(host, callback, width, height, bitrate);
    }

    @Override
    public void start() {
        // The codec is not set up here but on the capture thread, so a setup failure arrives later
        // through onStartFailed.
        running = true;
        new Thread(captureRunnable, "GR-ScreenCaptureThread").start();
    }

    public final Runnable captureRunnable = new Runnable() {

        @Override
        public void run() {
            LogUtil.i("PSR MediaRenderTextureEncoder", "RenderTextureCaptureThread start");

            // 创建输入surface
            try {
                // Created and started under LOCK so release() cannot run in between. A failure is
                // reported as a failed start and ends the thread.
                synchronized (LOCK) {
                    surface = createInputSurface("video/avc", frameRate);
                    mediaCodec.start();
                }
            } catch (Exception e) {
                LogUtil.e("PSR MediaRenderTextureEncoder", "codec setup failed", e);
                onStartFailed();
                return;
            }

            int interval;
            while (running) {
                synchronized (LOCK) {
                    if (running && !stopRequested && paused) {
                        try {
                            LOCK.wait();
                        } catch (InterruptedException ie) {
                            break;
                        }
                        continue;
                    }
                }

                if (running && !stopRequested && !paused) {

                    // The recorder is created once, on the first active pass, with the surface
                    // from the codec setup; -1 is queued after its render thread starts.
                    if (dataFetcher == null) {
                        dataFetcher = new RenderTextureRecorder(width, height, surface, callback);
                        try {
                            Thread thread = dataFetcher.renderThread;
                            if (thread != null) {
                                thread.setName("GR-GetDataThread");
                                dataFetcher.renderThread.start();
                            }
                        } catch (Exception e) {
                            LogUtil.e("PSR GetRenderTextureData", e.getMessage());
                        }

                        // 负值为发给数据线程的控制信号
                        RenderTextureRecorder.frameQueue.offer(-1L);
                    }


                    // At 30 fps the wait is 1000 / 30 = 33 ms.
                    interval = 1000 / frameRate;

                    // Drains at least once per interval until frameReady or the state changes. An
                    // interrupt stops the waiting; a failed drain stops it and is reported once LOCK
                    // is free, since the report stops the recording.
                    RuntimeException failure = null;
                    while (running && !stopRequested && !paused && !frameReady) {
                        synchronized (LOCK) {
                            try {
                                LOCK.wait(interval);
                                drainEncoder();
                            } catch (InterruptedException e) {
                                break;
                            } catch (RuntimeException e) {
                                failure = e;
                                break;
                            }
                        }
                    }
                    if (failure != null) {
                        LogUtil.e("PSR MediaRenderTextureEncoder", "drainEncoder failed", failure);
                        callback.onDisplayFail();
                    }

                    // Drain背面缓存
                    drainEncoder();

                    // On stop, pending texture IDs are dropped and -2 is queued so it is the only
                    // entry left.
                    if (stopRequested) {
                        RenderTextureRecorder.frameQueue.clear();
                        RenderTextureRecorder.frameQueue.offer(-2L);
                    }


                }
            }

            // Queued once the loop has ended, when the recorder exists.
            if (dataFetcher != null) {
                RenderTextureRecorder.frameQueue.offer(-3L);
            }

            // Teardown runs under LOCK so it cannot overlap release(); if stop() throws, release()
            // is still tried and the field is cleared either way.
            synchronized (LOCK) {

                // 释放编码器资源
                if (mediaCodec != null) {
                    try {
                        mediaCodec.stop();
                        mediaCodec.release();
                        mediaCodec = null;
                    } catch (Exception e) {
                        if (null != mediaCodec) {
                            mediaCodec.release();
                        }
                        mediaCodec = null;
                    }
                }
            }
        }
    };

    /**
     * The capture loop waits on LOCK while paused; resume and stop wake it there.
     */
    @Override
    public void resume() {
        super.resume();
        synchronized (LOCK) {
            LOCK.notifyAll();
        }
    }

    @Override
    public void stop() {
        // super.stop() runs first; clearing running then ends the outer loop, also when paused.
        super.stop();
        running = false;
        synchronized (LOCK) {
            LOCK.notifyAll();
        }
    }
}

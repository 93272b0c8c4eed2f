/*
 * Feeds the screen into an H.264 encoder by pointing a MediaProjection virtual display at a render
 * target, and drains the codec on a dedicated capture thread. start() prepares the codec, launches
 * captureRunnable, blocks until that thread signals, and then creates the display. On the direct
 * path the display renders into the codec input surface. On the ScreenCapture path it renders into
 * ScreenCapture.captureSurface, and the codec surface goes to ScreenCapture instead. The two
 * threads meet through captureSignalled under LOCK or SYNC_LOCK, and once running is false the
 * thread releases the display and the projection.
 */
package com.rallaria.srp.screenrecord;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;

public class MediaScreenEncoder extends BaseEncoder {

    //MediaProjection用来抓取屏幕的帧
    public MediaProjection mediaProjection;
    /**
     * Created by start() after the capture thread signals; released when the capture thread ends.
     */
    public VirtualDisplay virtualDisplay;
    /**
     * The codec input surface; the display draws into it directly only when useScreenCapture is
     * false.
     */
    public Surface surface;
    /**
     * Density for the virtual display. The encoder's bitrate goes to super separately.
     */
    public final int densityDpi;

    /**
     * Set in the constructor; it decides both the display's render target and which handshake
     * start() waits for.
     */
    public boolean useScreenCapture = false;
    /**
     * Static, so every instance shares it; a waiter woken by another instance's notifyAll rechecks
     * its own captureSignalled and waits again.
     */
    public static final Object LOCK = new Object();
    /**
     * Set under LOCK when the capture thread signals or ends, so that start() cannot miss it. On
     * the ScreenCapture path only the end sets it, and start() then stops waiting for MSG_START.
     */
    public boolean captureSignalled;
    /**
     * Created lazily by the capture thread on its first active pass, only on the ScreenCapture
     * path; start() reads it while waiting.
     */
    public ScreenCapture screenCapture;

    /**
     * Replaced in the constructor by the configured value; it also sets the drain interval, e.g.
     * 30 gives 1000 / 30 = 33 ms.
     */
    public int frameRate = 30;

    /**
     * Frames reach the codec through the virtual display, so there is no queue to clear or request
     * from here.
     */
    @Override
    public void clearFrames() {
        // do nothing
    }

    @Override
    public void requestFrame() {
        // do nothing
    }

    @Override
    public void changeCaptureTexture(long textureId, int width, int height) {
    }

    /**
     * Host, size and bitrate go to BaseEncoder; the constructor itself keeps the projection and
     * density and chooses the path and frame rate.
     */
    public MediaScreenEncoder(ScreenRecorder host, Encoder.EncoderCallback callback, MediaProjection mediaProjection, int width, int height, int densityDpi, int bitrate) {
        super(host, callback, width, height, bitrate);
        this.mediaProjection = mediaProjection;
        this.densityDpi = densityDpi;
        String newWatermarkPath = ConfigCache.getString(100018);
        boolean isReplaceWatermarkEnable = RecordSettings.INSTANCE.isWaterMaskEnabled();
        // The ScreenCapture path is taken when config 100018 holds a non-empty string or the
        // watermark setting is on; otherwise the display renders straight into the codec.
        useScreenCapture = (!newWatermarkPath.isEmpty() || isReplaceWatermarkEnable);
        frameRate = ConfigCache.getInt(100025, 30);
    }

    @Override
    public void start() throws IOException {
        // 创建输入surface
        surface = createInputSurface("video/avc", frameRate);
        // The codec is started and running is set before the thread launches, since the thread
        // loops only while running is true and drains this codec.
        mediaCodec.start();

        running = true;
        new Thread(captureRunnable, "GR-ScreenCaptureThread").start();

        if (useScreenCapture) {
            synchronized (ScreenCapture.SYNC_LOCK) {
                // Any exception here, including an interrupted wait, is reported through
                // onCreateDisplayFailed, and start() returns without throwing.
                try {
                    // On this path the display renders into ScreenCapture.captureSurface, not the
                    // encoder surface. A capture thread that ends before MSG_START also wakes it.
                    while (!captureSignalled && (screenCapture == null || !screenCapture.captureThread.startHandled)) {
                        ScreenCapture.SYNC_LOCK.wait();
                    }
                    virtualDisplay = mediaProjection.createVirtualDisplay("Capturing Display", width, height, densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, ScreenCapture.captureSurface, null, null);
                    LogUtil.i("PSR MediaScreenEncoder", "mediaProjection surface set");
                } catch (Exception e) {
                    ((RecordService.SurfaceStateListener) callback).onCreateDisplayFailed();
                    LogUtil.e("PSR MediaScreenEncoder", "createVirtualDisplay failed.");
                }
            }

        } else {
            synchronized (LOCK) {
                try {
                    // Waits until the capture thread's first active pass sets captureSignalled, or
                    // until the thread ends and sets it in its finally block.
                    while (!captureSignalled) {
                        LOCK.wait();
                    }
                    virtualDisplay = mediaProjection.createVirtualDisplay("Capturing Display", width, height, densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
                } catch (Exception e) {
                    ((RecordService.SurfaceStateListener) callback).onCreateDisplayFailed();
                }
            }

        }
    }

    /**
     * Thread body: it waits on monitor while paused and drains while active, then tears down
     * capture, display and projection once running is false.
     */
    public final Runnable captureRunnable = new Runnable() {

        @Override
        public void run() {
            LogUtil.i("PSR MediaScreenEncoder", "ScreenCaptureThread start");

            int interval;
            while (running) {
                synchronized (monitor) {
                    // After a wake-up the thread goes back to the loop top, so running and the
                    // flags are read again; an interrupt ends the loop.
                    if (running && !stopRequested && paused) {
                        try {
                            monitor.wait();
                        } catch (InterruptedException ie) {
                            break;
                        }

                        continue;
                    }
                }

                if (running && !stopRequested && !paused) {
                    if (useScreenCapture) {
                        // ScreenCapture is created once, and MSG_START is sent only after its
                        // thread is started so the handler exists.
                        if (screenCapture == null) {
                            screenCapture = new ScreenCapture(mediaProjection, width, height, densityDpi, surface, callback);
                            screenCapture.startCaptureThread();
                            LogUtil.i("PSR GetScreenData", "createVirtualDisplay");
                            Handler handler = screenCapture.captureThread.getHandler();
                            handler.sendMessage(handler.obtainMessage(ScreenCapture.ScreenDataThread.ScreenDataHandler.MSG_START));
                        }
                    } else {
                        // Direct path: this wakes start() so it can create the display, then
                        // reports the capture as started. It runs on every pass, including after a
                        // pause ends.
                        synchronized (LOCK) {
                            captureSignalled = true;
                            LOCK.notify();
                        }
                        ((RecordService.SurfaceStateListener) callback).onCaptureStarted();
                    }

                    interval = 1000 / frameRate;
                    RuntimeException failure = null;

                    // Drains at least once per interval until a frame is ready or the state
                    // changes; an interrupt or a RuntimeException from drainEncoder ends the wait.
                    while (running && !stopRequested && !paused && !frameReady) {
                        synchronized (monitor) {
                            try {
                                monitor.wait(interval);
                                drainEncoder();
                            } catch (InterruptedException e) {
                                break;
                            } catch (RuntimeException e) {
                                failure = e;
                                break;
                            }
                        }
                    }
                    // A failed drain is reported once the monitor is free, since the report stops
                    // the recording.
                    if (failure != null) {
                        LogUtil.e("PSR MediaScreenEncoder", "drainEncoder failed", failure);
                        callback.onDisplayFail();
                    }

                    // Drain背面缓存
                    drainEncoder();

                    // MSG_RELEASE is sent only on the ScreenCapture path once a stop is requested.
                    if (useScreenCapture && stopRequested) {
                        LogUtil.i("PSR GetScreenData", "release");
                        Handler handler = screenCapture.captureThread.getHandler();
                        handler.sendMessage(handler.obtainMessage(ScreenCapture.ScreenDataThread.ScreenDataHandler.MSG_RELEASE));
                    }
                }
            }

            // The ScreenCapture thread is told to shut down and is joined before the display is
            // released and the projection stopped.
            if (useScreenCapture) {
                if (screenCapture != null) {
                    LogUtil.i("PSR GetScreenData", "shutdown");
                    Handler handler = screenCapture.captureThread.getHandler();
                    handler.sendMessage(handler.obtainMessage(ScreenCapture.ScreenDataThread.ScreenDataHandler.MSG_SHUTDOWN));
                    try {
                        screenCapture.captureThread.join();
                    } catch (InterruptedException e) {
                        LogUtil.w("PSR GetScreenData", "Encoder thread join() was interrupted", e);
                    }
                }
            }
            try {
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                }
                if (mediaProjection != null) {
                    mediaProjection.stop();
                    mediaProjection = null;
                }
            } catch (Exception e) {
                LogUtil.e("PSR MediaScreenEncoder", "mMediaProjection stop fail:" + e.getMessage());
            } finally {
                // notifyAll runs in finally so a start() still waiting on LOCK or SYNC_LOCK returns
                // even if the loop never notified.
                synchronized (LOCK) {
                    captureSignalled = true;
                    LOCK.notifyAll();
                }
                synchronized (ScreenCapture.SYNC_LOCK) {
                    ScreenCapture.SYNC_LOCK.notifyAll();
                }
            }
        }
    };

    /**
     * Clearing running after super.stop() ends the capture thread's outer loop at its next check.
     */
    @Override
    public void stop() {
        super.stop();
        running = false;
    }
}

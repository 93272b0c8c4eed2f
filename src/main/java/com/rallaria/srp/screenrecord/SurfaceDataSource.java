/*
 * Builds a GL frame path on its own looper thread, driven by messages to RenderHandler. `run`
 * prepares the looper, creates the handler, marks `ready` and notifies `lock`; `getHandler` throws
 * until then. Message 2 creates the EGL context, a pbuffer, an external texture with a
 * SurfaceTexture and input Surface, a window surface on the output Surface, and a watermark. It
 * reports the result through the callback, cast to `RecordService.SurfaceStateListener`, and then
 * notifies `syncLock`. Message 3 releases those objects newest first, and message 4 quits the
 * looper. `frameInterval` is a static shared by every instance.
 */
package com.rallaria.srp.screenrecord;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.ref.WeakReference;

/**
 * Owns a looper thread that sets up the EGL surfaces and the SurfaceTexture
 * used to bring frames onto the given output Surface.
 */
public class SurfaceDataSource {

    public final SurfaceDataThread thread;
    /**
     * Notified once message 2's setup finishes, whether it succeeded or returned early after an
     * error.
     */
    public static final Object syncLock = new Object();

    /**
     * Microseconds between frames; each constructor overwrites it, so the last instance built sets
     * it for all.
     */
    public static int frameInterval = 30;

    /**
     * Creates the data thread and reads the frame interval (in microseconds) from the config.
     */
    public SurfaceDataSource(int displayWidth, int displayHeight, Surface surface,
                             Encoder.EncoderCallback callback) {
        thread = new SurfaceDataThread(displayWidth, displayHeight, surface, callback);
        // Integer division of microseconds by the configured rate: the default 30 gives 33333, and
        // 60 gives 16666.
        frameInterval = 1000000 / ConfigCache.getInt(100025, 30);
    }

    public static class SurfaceDataThread extends Thread {

        /**
         * Created inside `run` so it belongs to this thread's looper, and set back to null after
         * the loop ends.
         */
        public RenderHandler handler;
        public final Object lock = new Object();           // guards ready
        public volatile boolean ready = false;
        public final int width;
        public final int height;
        public final Surface outputSurface;

        public final Encoder.EncoderCallback callback;

        public EglCore eglCore;
        public EglPbufferSurface offscreenSurface;
        public SurfaceTexture surfaceTexture;
        public EglWindowSurface windowSurface;
        public FrameDrawer drawer;
        public int textureId;
        public Surface surface;
        public WaterMarkTexture watermark;
        /**
         * Sized for a 4×4 matrix, the form `SurfaceTexture.getTransformMatrix` fills.
         */
        public final float[] transformMatrix = new float[16];
        public long lastFrameTimeUs = 0;

        public SurfaceDataThread(int displayWidth, int displayHeight, Surface surface,
                                 Encoder.EncoderCallback callback) {
            width = displayWidth;
            height = displayHeight;
            outputSurface = surface;
            this.callback = callback;
        }

        /**
         * Fails fast rather than blocking, so a caller should first wait on `lock` until `run` has
         * set `ready`.
         */
        public RenderHandler getHandler() {
            synchronized (lock) {
                // Confirm ready state.
                if (!ready) {
                    throw new RuntimeException("not ready");
                }
            }
            return handler;
        }

        @Override
        public void run() {
            LogUtil.i("PSR GetSurfaceData", "GetSurfaceDataThread start");
            // Must come before the handler is built, because RenderHandler's constructor binds to
            // the current thread's looper.
            Looper.prepare();
            handler = new RenderHandler(this);
            LogUtil.i("PSR GetSurfaceData", "thread ready");
            // `ready` is set only after `handler` is assigned, and the notify wakes a thread
            // waiting on `lock`.
            synchronized (lock) {
                ready = true;
                lock.notify();
            }
            // Blocks, handling messages until message 4 quits the looper.
            Looper.loop();
            // After the loop, `getHandler` throws again.
            synchronized (lock) {
                ready = false;
                handler = null;
            }
        }

        public static class RenderHandler extends Handler {

            // Prevent leaks
            public final WeakReference<SurfaceDataThread> threadRef;

            /**
             * The no-argument Handler constructor uses the calling thread's looper, which is why
             * `run` builds this on the data thread.
             */
            public RenderHandler(SurfaceDataThread surfaceDataThread) {
                threadRef = new WeakReference<>(surfaceDataThread);
            }

            @Override
            public void handleMessage(Message inputMessage) {
                int what = inputMessage.what;
                SurfaceDataThread thread = threadRef.get();
                // Once the thread object has been collected, messages are logged and ignored.
                if (null == thread) {
                    LogUtil.w("PSR GetSurfaceData", "handleMessage:z weak ref is null");
                    return;
                }
                switch (what) {
                    case 2:
                        int width = thread.width;
                        int height = thread.height;
                        try {
                            EglPbufferSurface offscreenSurface;
                            try {
                                // No shared context is passed in.
                                thread.eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
                                thread.offscreenSurface = new EglPbufferSurface(thread.eglCore, width, height);

                                offscreenSurface = thread.offscreenSurface;
                            } catch (Exception e) {
                                ((RecordService.SurfaceStateListener) thread.callback).onOffscreenSurfaceError();
                                LogUtil.e("PSR GetSurfaceData", "new OffscreenSurface Exception" + e.getMessage());
                                return;
                            }

                            // Making the pbuffer current gives the program and texture calls below
                            // a GL context before any window surface exists.
                            offscreenSurface.makeCurrent();

                            // Create a texture object and a SurfaceTexture to hold the frame
                            if (ConfigCache.getInt(103206, 12) == 12) {
                                thread.drawer = new FrameDrawer(new GlProgram(GlProgram.ProgramType.TEXTURE_EXT));
                            } else {
                                thread.drawer = new FrameDrawer(new GlProgram(GlProgram.ProgramType.TEXTURE_EXT_GAMMA_CORRECTION));
                            }
                            thread.textureId = thread.drawer.createTexture();
                            //setUp SurfaceTexture
                            thread.surfaceTexture = new SurfaceTexture(thread.textureId);
                            // Producers that set no size of their own get buffers matching the
                            // display size.
                            thread.surfaceTexture.setDefaultBufferSize(width, height);
                            // Each frame queued into the SurfaceTexture calls back with this
                            // thread.
                            thread.surfaceTexture.setOnFrameAvailableListener(new SurfaceFrameListener(thread));
                            // The input end: producers draw into this Surface, which feeds
                            // `textureId`.
                            thread.surface = new Surface(thread.surfaceTexture);

                            try {
                                thread.windowSurface = new EglWindowSurface(thread.eglCore, thread.outputSurface, false);
                                thread.watermark = new WaterMarkTexture(width, height);
                            } catch (Exception e) {
                                ((RecordService.SurfaceStateListener) thread.callback).onWindowSurfaceError();
                                LogUtil.e("PSR GetSurfaceData", "new WindowSurface Exception" + e.getMessage());
                                return;
                            }

                            ((RecordService.SurfaceStateListener) thread.callback).onSurfaceReady();
                        } finally {
                            // Runs on success and on both error returns; `notify` wakes one thread
                            // waiting on `syncLock`.
                            synchronized (SurfaceDataSource.syncLock) {
                                try {
                                    SurfaceDataSource.syncLock.notify();
                                } catch (Exception e) {
                                    LogUtil.e("PSR GetSurfaceData", "syncLock error" + e.getMessage());
                                }
                            }
                        }
                        break;
                    case 4:
                        LogUtil.i("PSR GetSurfaceData", "shutdown");
                        // Quitting drops messages still queued, so a release must be handled
                        // before this one.
                        Looper.myLooper().quit();
                        break;
                    case 3:
                        LogUtil.i("PSR GetSurfaceData", "release");
                        // Each object is released and nulled only if present, so releasing twice
                        // or after a partial setup skips what is missing.
                        if (thread.watermark != null) {
                            thread.watermark.release();
                            thread.watermark = null;
                        }

                        if (thread.windowSurface != null) {
                            thread.windowSurface.releaseSurface();
                            thread.windowSurface = null;
                        }

                        if (thread.surface != null) {
                            thread.surface.release();
                            thread.surface = null;
                        }

                        if (thread.surfaceTexture != null) {
                            thread.surfaceTexture.release();
                            thread.surfaceTexture = null;
                        }

                        // -1 marks that no texture is held.
                        thread.textureId = -1;
                        if (thread.drawer != null) {
                            thread.drawer.release(true);
                            thread.drawer = null;
                        }

                        if (thread.offscreenSurface != null) {
                            thread.offscreenSurface.releaseSurface();
                            thread.offscreenSurface = null;
                        }

                        // Released last, after the surfaces and GL objects that were created in
                        // its context.
                        EglCore eglCore = thread.eglCore;
                        if (eglCore != null) {
                            eglCore.release();
                            thread.eglCore = null;
                        }
                        break;
                    default:
                        // Any message code other than 2, 3 or 4 throws on the data thread.
                        throw new RuntimeException("unknown message " + what);
                }
            }
        }
    }
}

/*
 * Runs screen-frame processing on a dedicated looper thread that owns all GL state.
 * startCaptureThread starts the thread and blocks until its handler exists; MSG_START then builds
 * an EGL context with an offscreen pbuffer, an external texture, a SurfaceTexture exposed as the
 * static captureSurface and a window surface over the given output surface, after which
 * ScreenFrameListener draws each kept frame onto that output. MSG_RELEASE frees these objects in
 * reverse order and MSG_SHUTDOWN ends the looper. captureSurface, SYNC_LOCK and frameIntervalUs
 * are static and so shared by all instances.
 */
package com.rallaria.srp.screenrecord;

import android.graphics.SurfaceTexture;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.lang.ref.WeakReference;

public class ScreenCapture {

    public ScreenDataThread captureThread;
    public static Surface captureSurface;
    public static final Object SYNC_LOCK;
    /**
     * Minimum spacing in microseconds between kept frames, read by ScreenFrameListener; the
     * constructor replaces this starting value.
     */
    public static int frameIntervalUs = 30;

    public void startCaptureThread(){
        // Does nothing without a thread; a second call on one instance fails, since a Java thread
        // can be started only once.
        if (captureThread != null) {
            captureThread.setName("GR-GetDataThread");
            captureThread.start();

            ScreenDataThread thread = captureThread;
            synchronized (thread.readyLock) {
                // Looping on ready guards against spurious wakeups; interruptions are swallowed
                // and the wait resumes, so this returns only after run has created the handler.
                while (!thread.ready) {
                    try {
                        thread.readyLock.wait();
                    } catch (InterruptedException ie) { /* not expected */ }
                }
            }
        }
    }

    public ScreenCapture(MediaProjection mediaProjection, int width, int height, int density, Surface outputSurface, Encoder.EncoderCallback listener) {
        this.captureThread = new ScreenDataThread(mediaProjection, width, height, density, outputSurface, listener);
        // configured capture frame rate
        int fps = ConfigCache.getInt(100025, 30);
        frameIntervalUs = 1000*1000 / fps;
    }

    static {
        SYNC_LOCK = new Object();
    }

    public static class ScreenDataThread extends Thread {

        public final Object readyLock = new Object();
        /**
         * Guarded by readyLock; true only between handler creation and the looper's exit.
         */
        public volatile boolean ready = false;
        /** Set under SYNC_LOCK once MSG_START has finished, for the waiter that checks it. */
        public boolean startHandled;

        public int width;
        public int height;
        public EglCore eglCore;
        public EglWindowSurface windowSurface;
        public FrameDrawer drawer;
        public SurfaceTexture surfaceTexture;
        public int textureId;

        public Surface outputSurface;
        public final Encoder.EncoderCallback listener;
        public final float[] transformMatrix = new float[16];
        public WaterMarkTexture watermark;
        public long lastFrameTimeUs = 0;
        public EglPbufferSurface offscreenSurface;

        @Override
        public void run() {
            LogUtil.i("PSR GetScreenData", "GetScreenDataThread start");
            // prepare must come before the handler is built, since a Handler created on this
            // thread binds to this thread's looper.
            Looper.prepare();
            handler = new ScreenDataHandler(this);
            LogUtil.i("PSR GetScreenData", "thread ready");
            // Wakes the caller blocked in startCaptureThread.
            synchronized (readyLock) {
                ready = true;
                readyLock.notify();
            }
            Looper.loop();
            // Reached after MSG_SHUTDOWN quits the looper; clearing ready makes later getHandler
            // calls throw.
            synchronized (readyLock) {
                ready = false;
                handler = null;
            }
            LogUtil.i("PSR GetScreenData", "looper quit");
        }

        public ScreenDataHandler getHandler() {
            synchronized (readyLock) {
                // Throws before start and after shutdown instead of handing out a handler whose
                // looper is not running.
                if (!ready) {
                    throw new RuntimeException("not ready");
                }
            }
            return this.handler;
        }

        public ScreenDataHandler handler;
        public static class ScreenDataHandler extends Handler {
            public static final int MSG_START = 2;
            public static final int MSG_RELEASE = 3;
            public static final int MSG_SHUTDOWN = 4;
            /**
             * Weak, so queued messages do not keep the thread object alive; once it is collected,
             * messages are ignored with a warning.
             */
            public WeakReference<ScreenDataThread> threadRef;

            public ScreenDataHandler(ScreenDataThread thread) {
                threadRef = new WeakReference<>(thread);
            }

            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;
                ScreenDataThread thread = threadRef.get();
                if (thread == null) {
                    LogUtil.w("PSR GetScreenData", "handleMessage:z weak ref is null");
                    return;
                }

                switch (what) {
                    case MSG_START:
                        int screenWidth = thread.width;
                        int screenHeight = thread.height;

                        try{
                            try {
                                // A failure here reports onOffscreenSurfaceError and returns; the
                                // finally block below still signals the waiter.
                                thread.eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
                                thread.offscreenSurface = new EglPbufferSurface(thread.eglCore, screenWidth, screenHeight);
                            }catch (Exception e){
                                thread.listener.onOffscreenSurfaceError();
                                LogUtil.e("PSR GetScreenData", "new OffscreenSurface Exception" + e.getMessage());
                                return;
                            }
                            // The pbuffer is made current so the texture and program creation that
                            // follows has a context.
                            thread.offscreenSurface.makeCurrent();
                            thread.drawer = new FrameDrawer(new GlProgram(GlProgram.ProgramType.TEXTURE_EXT));
                            thread.textureId = thread.drawer.createTexture();
                            thread.surfaceTexture = new SurfaceTexture(thread.textureId);
                            // Producers writing into captureSurface get buffers of the capture
                            // size by default.
                            thread.surfaceTexture.setDefaultBufferSize(screenWidth, screenHeight);
                            ScreenFrameListener l = new ScreenFrameListener(thread);
                            thread.surfaceTexture.setOnFrameAvailableListener(l);
                            // Static, so this is the one capture surface for the process until
                            // MSG_RELEASE clears it.
                            captureSurface = new Surface(thread.surfaceTexture);

                            try {
                                thread.windowSurface = new EglWindowSurface(thread.eglCore, thread.outputSurface, false);
                                thread.watermark = new WaterMarkTexture(screenWidth, screenHeight);
                            }catch (Exception e) {
                                thread.listener.onWindowSurfaceError();
                                LogUtil.e("PSR GetScreenData", "new WindowSurface Exception" + e.getMessage());
                                return;
                            }
                            // Reached only when both setup stages succeed; each failure path
                            // reports its own error callback instead.
                            thread.listener.onCaptureReady();
                        }
                        finally {
                            // Runs on every exit from the start setup, early returns included, so
                            // a thread waiting on SYNC_LOCK for startHandled is woken.
                            synchronized (SYNC_LOCK) {
                                try{
                                    thread.startHandled = true;
                                    SYNC_LOCK.notify();
                                }catch (Exception e){
                                    LogUtil.e("PSR GetScreenData", "syncLock error" + e.getMessage());
                                }
                            }
                        }

                        return;
                    case MSG_RELEASE:
                        LogUtil.i("PSR GetScreenData", "release");
                        // Teardown runs in reverse of creation and ends with the EGL core the
                        // other objects were made against; each step is null-checked, so a repeat
                        // or a release after a failed start skips what was never built.
                        if(thread.watermark != null){
                            thread.watermark.release();
                            thread.watermark = null;
                        }

                        if (thread.windowSurface != null) {
                            thread.windowSurface.releaseSurface();
                            thread.windowSurface = null;
                        }

                        if (captureSurface != null) {
                            captureSurface.release();
                            captureSurface = null;
                        }

                        if (thread.surfaceTexture != null) {
                            // Nulling surfaceTexture also makes ScreenFrameListener ignore any
                            // frame callback that arrives afterwards.
                            thread.surfaceTexture.release();
                            thread.surfaceTexture = null;
                        }

                        thread.textureId = -1;

                        if (thread.drawer != null) {
                            thread.drawer.release(true);
                            thread.drawer = null;
                        }

                        if (thread.offscreenSurface != null) {
                            thread.offscreenSurface.releaseSurface();
                            thread.offscreenSurface = null;
                        }

                        if (thread.eglCore != null) {
                            thread.eglCore.release();
                            thread.eglCore = null;
                        }

                        return;
                    case MSG_SHUTDOWN:
                        LogUtil.i("PSR GetScreenData", "shutdown");
                        // Looper.quit drops messages still queued, and run then resumes after
                        // Looper.loop.
                        Looper.myLooper().quit();
                        return;
                    default:
                        // Unknown codes throw on this thread rather than being ignored.
                        throw new RuntimeException("unknown message " + what);
                }
            }
        }

        public ScreenDataThread(MediaProjection mediaProjection, int width, int height, int density, Surface outputSurface, Encoder.EncoderCallback listener) {
            this.listener = listener;
            this.width = width;
            this.height = height;
            this.outputSurface = outputSurface;
        }
    }
}

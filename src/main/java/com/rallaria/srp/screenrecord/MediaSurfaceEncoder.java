/*
 * Copies the game's rendered frames into a video encoder. drawFrame runs on the game's render
 * thread and attaches once: it records the game's current EGL context, surfaces and display,
 * creates a context that shares the game's context (ES 3, falling back to ES 2) and a window
 * surface on the data thread's surface. After that, each drawFrame call blits the game's surface
 * into that window surface and restores the game's bindings. start launches a capture thread that
 * creates the SurfaceDataSource, waits for its thread to be ready and sends it messages 2, 3 and
 * 4. Between those messages it waits on the monitor and drains the encoder. The paused,
 * stopRequested and running flags shared with BaseEncoder coordinate the two threads. resume
 * forces the attachment to be checked again, and onStop skips five frames.
 */
package com.rallaria.srp.screenrecord;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.os.Handler;
import android.view.Surface;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.IOException;

/**
 * Video encoder that blits the game's current EGL draw surface into the
 * encoder's input surface.
 */
public class MediaSurfaceEncoder extends BaseEncoder {


    /**
     * Set by resume and cleared by the next drawFrame, which then compares the game's current
     * context and draw surface with the stored ones.
     */
    public boolean contextCheckPending = false;
    /**
     * Captured from the render thread during attachment. They are used as the read surface and to
     * restore the game's bindings after each blit.
     */
    public EGLContext gameContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface gameSurface = EGL14.EGL_NO_SURFACE;
    public EGLSurface gameReadSurface = EGL14.EGL_NO_SURFACE;
    public EGLDisplay gameDisplay = EGL14.EGL_NO_DISPLAY;
    /**
     * Owned by this encoder and destroyed in releaseEgl.
     */
    public EGLDisplay encoderDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLSurface blitSurface = EGL14.EGL_NO_SURFACE;
    public EGLContext blitContext = EGL14.EGL_NO_CONTEXT;
    public EGLConfig blitConfig = null;
    /**
     * Taken from the game's draw surface and used as the source rectangle of the blit.
     */
    public int srcWidth = 0, srcHeight = 0;
    /**
     * Read from config key 100025 with a default of 30. It sets both the encoder's frame rate and
     * the capture thread's wait interval.
     */
    public final int frameRate;//目标帧率

    /**
     * Created in start and handed to SurfaceDataSource by the capture thread.
     */
    public Surface inputSurface = null;
    public boolean attachTried = false;
    /**
     * Set to 5 by onStop and counted down in drawFrame.
     */
    public int skipFrames = 0;

    public MediaSurfaceEncoder(ScreenRecorder host, Encoder.EncoderCallback callback, int width, int height, int bitrate) {
        super(host, callback, width, height, bitrate);
        frameRate = ConfigCache.getInt(100025, 30);
    }

    @Override
    public void onInit() {
    }


    /**
     * Nothing happens here, because frames are pushed by drawFrame.
     */
    @Override
    public void onFrameAvailable(long presentationTimeUsec, int width, int height) {
    }

    /**
     * Must run on the game's render thread. It reads the context, surfaces and display current on
     * the calling thread and restores them after each blit. It holds the encoder's lock, so the
     * capture thread's final release cannot run during a blit.
     */
    @Override
    public synchronized void drawFrame() {
        if (paused || stopRequested) {
            return;
        }
        // After a resume the game may hold a new context or surface. Releasing here also clears
        // attachTried, so the block below attaches again to the current ones.
        if (contextCheckPending) {
            contextCheckPending = false;
            if (!gameContext.equals(EGL14.eglGetCurrentContext()) || !gameSurface.equals(EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW))) {
                LogUtil.e("PSR MediaSurfaceEncoder", "check game eglContext");
                // releaseEgl makes the blit context current; the game's own is restored after it.
                EGLDisplay display = EGL14.eglGetCurrentDisplay();
                EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
                EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
                EGLContext context = EGL14.eglGetCurrentContext();
                releaseEgl();
                EGL14.eglMakeCurrent(display, draw, read, context);
            }
        }
        //如果尚未关联上游戏的Surface，则监测并尝试关联
        if (!attachTried && null != surfaceDataWorker && null != surfaceDataWorker.thread && null != surfaceDataWorker.thread.surface)
        {
            // Attaching is tried only once. attachTried is set afterwards whatever the outcome, and
            // only releaseEgl() clears it.
            gameContext = EGL14.eglGetCurrentContext();
            gameSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
            gameReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
            gameDisplay = EGL14.eglGetCurrentDisplay();
            int[] queryInts = new int[1];
            // If any handle is missing, the render thread has no usable EGL state. The failure is
            // reported and attachTried is still set below.
            if (gameContext == EGL14.EGL_NO_CONTEXT || gameSurface == EGL14.EGL_NO_SURFACE || gameReadSurface == EGL14.EGL_NO_SURFACE || gameDisplay == EGL14.EGL_NO_DISPLAY) {
                ((RecordService.SurfaceStateListener) callback).onGetGameEGLSurfaceFail();
            } else {
                EGL14.eglQuerySurface(gameDisplay, gameSurface, EGL14.EGL_WIDTH, queryInts, 0);
                srcWidth = queryInts[0];
                EGL14.eglQuerySurface(gameDisplay, gameSurface, EGL14.EGL_HEIGHT, queryInts, 0);
                srcHeight = queryInts[0];

                encoderDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                if (encoderDisplay == EGL14.EGL_NO_DISPLAY) {
                    ((RecordService.SurfaceStateListener) callback).onGetDefaultDisplay();
                } else {
                    // eglInitialize writes the major version into version[0] and the minor version
                    // into version[1].
                    int[] version = new int[2];
                    if (!EGL14.eglInitialize(encoderDisplay, version, 0, version, 1)) {
                        ((RecordService.SurfaceStateListener) callback).onInitializeDisplayFail();
                    } else {
                        EGLConfig eGLConfig = chooseConfig();
                        if (eGLConfig != null) {
                            // The config carries the game surface's config id, and gameContext is
                            // passed as the share context.
                            int[] contextAttribute1 = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE};
                            EGLContext tempContext = EGL14.eglCreateContext(encoderDisplay, eGLConfig, gameContext, contextAttribute1, 0);
                            // Success is judged by eglGetError, not by the returned handle.
                            int error = EGL14.eglGetError();
                            if (EGL14.EGL_SUCCESS == error) {
                                blitConfig = eGLConfig;
                                blitContext = tempContext;
                            }
                        }
                        // If the ES 3 context was not created, one more attempt is made with an ES
                        // 2 context on the same config id.
                        if (blitContext == EGL14.EGL_NO_CONTEXT) {
                            eGLConfig = chooseConfig();
                            if (eGLConfig != null) {
                                int[] contextAttribute2 = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
                                EGLContext tempContext = EGL14.eglCreateContext(encoderDisplay, eGLConfig, gameContext, contextAttribute2, 0);
                                int error = EGL14.eglGetError();
                                if (EGL14.EGL_SUCCESS == error) {
                                    blitConfig = eGLConfig;
                                    blitContext = tempContext;
                                }
                            }
                        }
                        if (blitContext == EGL14.EGL_NO_CONTEXT) {
                            ((RecordService.SurfaceStateListener) callback).onCreateContextFail();
                        } else {
                            try {
                                int[] surfaceAttributes = {EGL14.EGL_NONE};
                                SurfaceDataSource.SurfaceDataThread dataThread = surfaceDataWorker.thread;

                                // The window surface wraps the data thread's surface, so swaps on
                                // it deliver frames there.
                                blitSurface = EGL14.eglCreateWindowSurface(encoderDisplay, blitConfig, dataThread != null ? dataThread.surface : null, surfaceAttributes, 0);
                                LogUtil.e("PSR MediaSurfaceEncoder", " BlitSurface Create Success ");
                            } catch (Exception e) {
                                blitSurface = EGL14.EGL_NO_SURFACE;
                                ((RecordService.SurfaceStateListener) callback).onWindowSurfaceFail();
                                // Set here as well as after the block, so a thrown exception still
                                // marks the attempt as made.
                                attachTried = true;
                            }
                        }
                    }
                }
            }
            attachTried = true;
        }
        // Without a window surface there is nothing to draw into. This covers every failed or
        // pending attachment.
        if (blitSurface == EGL14.EGL_NO_SURFACE) {
            return;
        }
        //停止后跳过若干帧的绘制，避免在释放EGL相关资源时继续绘制
        if (skipFrames > 0) {
            skipFrames--;
            return;
        }
        // The window surface is the draw target and the game surface the read target, so the blit
        // copies the game's latest frame. If binding fails, the frame is skipped.
        if (!EGL14.eglMakeCurrent(encoderDisplay, blitSurface, gameSurface, blitContext)) {
            return;
        }
        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        // The source size is scaled to the encoder size with nearest filtering. For example,
        // 2400×1080 is scaled to 1280×576.
        GLES30.glBlitFramebuffer(0, 0, srcWidth, srcHeight, 0, 0, width, height, GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_NEAREST);
        EGL14.eglSwapBuffers(encoderDisplay, blitSurface);
        // Rebinding the game's own display, surfaces and context lets the game keep rendering as
        // if nothing had changed.
        EGL14.eglMakeCurrent(gameDisplay, gameSurface, gameReadSurface, gameContext);
    }

    @Override
    public void start() throws IOException {
        // running is set before the capture thread starts because its loop exits at once while
        // running is false.
        inputSurface = createInputSurface("video/avc", frameRate);
        encoderThread.start();
        running = true;
        new Thread(captureRunnable, "GR-ScreenCaptureThread").start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Counts the frames drawFrame will skip after a stop.
        skipFrames = 5;
    }

    @Override
    public void resume() {
        super.resume();
        // The next drawFrame compares the current EGL state with the stored handles and reattaches
        // if they differ.
        contextCheckPending = true;
        LogUtil.e("PSR MediaSurfaceEncoder", " resumeRecording ");
    }

    /**
     * Destroys the blit context and surface and terminates the encoder display. The finally block
     * resets every handle and clears attachTried even if a call throws, so the next drawFrame can
     * attach again.
     */
    public void releaseEgl() {
        try {
            if (encoderDisplay != EGL14.EGL_NO_DISPLAY) {
                if (blitContext != EGL14.EGL_NO_CONTEXT) {
                    // The blit context is made current before the context and surface are
                    // destroyed and the display terminated.
                    EGL14.eglMakeCurrent(encoderDisplay, blitSurface, blitSurface, blitContext);
                    EGL14.eglDestroyContext(encoderDisplay, blitContext);
                }
                if (blitSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(encoderDisplay, blitSurface);
                }
                EGL14.eglTerminate(encoderDisplay);
            }
        } catch (Exception e) {
            LogUtil.e("PSR MediaSurfaceEncoder", e.getMessage());
        } finally {
            blitSurface = EGL14.EGL_NO_SURFACE;
            blitContext = EGL14.EGL_NO_CONTEXT;
            encoderDisplay = EGL14.EGL_NO_DISPLAY;
            blitConfig = null;
            attachTried = false;
        }
    }

    /**
     * Finds a config on encoderDisplay whose id matches the game surface's config. It returns null
     * if eglChooseConfig fails, and also when it succeeds without filling the array.
     */
    public final EGLConfig chooseConfig() {
        int[] configQuery = new int[1];
        EGL14.eglQuerySurface(gameDisplay, gameSurface, EGL14.EGL_CONFIG_ID, configQuery, 0);
        int[] configAttribute = {EGL14.EGL_CONFIG_ID, configQuery[0], EGL14.EGL_NONE};
        EGLConfig[] tempConfig = new EGLConfig[1];
        int[] tempConfigs = new int[1];
        if (EGL14.eglChooseConfig(encoderDisplay, configAttribute, 0, tempConfig, 0, 1, tempConfigs, 0)) {
            return tempConfig[0];
        }
        return null;
    }

    public SurfaceDataSource surfaceDataWorker;
    public final Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.i("PSR MediaSurfaceEncoder", "SurfaceCaptureThread start");
            while (running) {
                synchronized (monitor) {
                    // While paused, the thread waits on the monitor until notified. Then continue
                    // rechecks every flag.
                    if (running && !stopRequested && paused) {
                        try {
                            monitor.wait();
                        } catch (final InterruptedException e) {
                            break;
                        }
                        continue;
                    }
                }
                if (running && !stopRequested && !paused) {
                    // The worker is created only once, on the first pass that is not paused.
                    if (null == surfaceDataWorker) {
                        surfaceDataWorker = new SurfaceDataSource(width, height, inputSurface, callback);
                        // 启动取数据线程，并等待其就绪
                        Thread dataThread = surfaceDataWorker.thread;
                        if (dataThread != null) {
                            dataThread.setName("GR-GetDataThread");
                            surfaceDataWorker.thread.start();
                            SurfaceDataSource.SurfaceDataThread readyThread = surfaceDataWorker.thread;
                            synchronized (readyThread.lock) {
                                // Interrupts are ignored here, so the thread keeps waiting until
                                // the data thread reports ready.
                                while (!readyThread.ready) {
                                    try {
                                        readyThread.lock.wait();
                                    } catch (InterruptedException e) {
                                        // 继续等待线程就绪
                                    }
                                }
                            }
                        }
                        // 通知取数据线程创建虚拟显示
                        LogUtil.i("PSR GetSurfaceData", "createVirtualDisplay");
                        // Message 2 is sent only after the ready wait, once the data thread's
                        // handler exists.
                        Handler handler = surfaceDataWorker.thread.getHandler();
                        handler.sendMessage(handler.obtainMessage(2));
                    }
                    // Integer division gives 33 ms at 30 fps and 16 ms at 60 fps.
                    int sleepTime = 1000 / frameRate;//每一帧的间隔时间
                    RuntimeException failure = null;
                    // Each wakeup drains the encoder, until frameReady is set or the encoder
                    // stops, pauses or no longer runs.
                    while (running && !stopRequested && !paused && !frameReady) {
                        synchronized (monitor) {
                            try {
                                monitor.wait(sleepTime);
                                drainEncoder();
                            } catch (final InterruptedException e) {
                                // An interrupt ends the wait loop.
                                break;
                            } catch (final RuntimeException e) {
                                // A failed drain ends it too, and is reported once the monitor is
                                // free, since the report stops the recording.
                                failure = e;
                                break;
                            }
                        }
                    }
                    if (failure != null) {
                        LogUtil.e("PSR MediaSurfaceEncoder", "drainEncoder failed", failure);
                        callback.onDisplayFail();
                    }

                    // One more drain after the wait loop collects output produced since the last
                    // wakeup.
                    drainEncoder();
                    if (stopRequested) {
                        // 通知取数据线程释放
                        LogUtil.i("PSR GetSurfaceData", "release");
                        Handler handler = surfaceDataWorker.thread.getHandler();
                        handler.sendMessage(handler.obtainMessage(3));
                    }
                }
            }
            // Once running is false, message 4 is sent and the thread is joined, so the data
            // thread has finished before EGL is released.
            if (null != surfaceDataWorker) {
                // 通知取数据线程退出，并等待其结束
                LogUtil.i("PSR GetSurfaceData", "shutdown");
                Handler handler = surfaceDataWorker.thread.getHandler();
                handler.sendMessage(handler.obtainMessage(4));
                try {
                    surfaceDataWorker.thread.join();
                } catch (InterruptedException e) {
                    LogUtil.w("PSR GetSurfaceData", "Encoder thread join() was interrupted", e);
                }
            }
            // The game's handles are only forgotten, never destroyed, because the game owns them.
            // This runs under the encoder's lock, so not while drawFrame uses them.
            synchronized (MediaSurfaceEncoder.this) {
                gameContext = EGL14.EGL_NO_CONTEXT;
                gameSurface = gameReadSurface = EGL14.EGL_NO_SURFACE;
                gameDisplay = EGL14.EGL_NO_DISPLAY;
                // releaseEgl destroys only the blit context and surface and terminates the encoder
                // display. It also clears attachTried.
                MediaSurfaceEncoder.this.releaseEgl();
            }
        }
    };
}

/*
 * Draws a render texture into an encoder input Surface on a dedicated RenderThread. It uses a GL
 * path, or a Vulkan SDK path when config 103202 is 11. All work reaches the thread through the
 * static frameQueue as control codes and texture ids, so callers must keep the order init, frames,
 * release, quit. The constructor stores the callback in a static field shared with the thread,
 * clears the queue and, for Vulkan, hands the Surface and texture to the SDK; it does not start
 * the thread. Init results go back through the callback, which each branch casts to
 * RecordService.SurfaceStateListener.
 */
package com.rallaria.srp.screenrecord;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.rallaria.pandora.srp.OnRecordListener;
import com.rallaria.pandora.srp.sdk.VulkanRTSdk;
import com.rallaria.pandora.srp.util.log.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;

public class RenderTextureRecorder extends RenderRecorderBase {
    /**
     * Static, so every recorder and its thread share one queue; the constructor clears it, which
     * drops commands left over from an earlier recording.
     */
    public static final LinkedBlockingQueue<Long> frameQueue = new LinkedBlockingQueue<>();
    /**
     * Static and overwritten by each constructor, so the latest recorder's callback gets every
     * report the thread sends.
     */
    public static Encoder.EncoderCallback renderCallback;
    public boolean useVulkan = false;
    public long textureId = 0;
    /**
     * True once a non-zero texture id is known; until then requestFrame reads config 102202 again.
     */
    public boolean textureAssigned;
    public RenderThread renderThread;
    public RenderTextureRecorder(int width, int height, Surface surface, Encoder.EncoderCallback callback) {
        renderCallback = callback;
        renderThread = new RenderThread(width,height,surface);
        // 0 is the default, meaning no texture id has been configured yet.
        textureId = ConfigCache.getLong(102202, 0L);
        textureAssigned = textureId != 0L;
        LogUtil.i("PSR GetRenderTextureData", "===========mTextureId:" + textureId);
        frameQueue.clear();
        int mgrType = ConfigCache.getInt(103202, 10);
        // Vulkan setup runs here on the constructing thread, before any -1 command. The texture is
        // registered only when id, width and height are all non-zero; otherwise the values are
        // just logged.
        if (mgrType == 11) {
            useVulkan = true;
            VulkanRTSdk.getInstance().SetCodecSurface(surface);
            int texWidth = ConfigCache.getInt(103204, 0);
            int texHeight = ConfigCache.getInt(103205, 0);
            if (textureId != 0 && texWidth != 0 && texHeight != 0) {
                VulkanRTSdk.getInstance().SetRTVkImage(textureId, texWidth, texHeight);
            } else {
                LogUtil.i("PSR GetRenderTextureData","TextureId:"+textureId +" texWidth:"+texWidth+" texHeight:"+texHeight);
            }
        }
    }

    public static class RenderThread extends Thread {
        /**
         * Set to identity in the constructor and passed unchanged to the drawer for each frame.
         */
        public final float[] transformMatrix = new float[16];
        public int width;
        public int height;
        public FrameDrawer glRenderer;
        public EglPbufferSurface offscreenSurface;
        public EglWindowSurface windowSurface;
        public EglCore eglCore;
        public Surface surface;
        public boolean useVulkan;

        /**
         * Handles the -1 command. On Vulkan init failure it reports status 1003, stops capture,
         * notifies the listener and does not call onRenderReady. The GL path runs only while
         * eglCore is null, so a repeated -1 after success does nothing until release.
         */
        public void initRender() {
            if (useVulkan) {
                try {
                    if (!VulkanRTSdk.getInstance().Init()) {
                        LogUtil.i("PSR RecordService", "RenderTexture not set correct,check setCaptureTexture");
                        RecordService.sendStatus(((RecordService.SurfaceStateListener) renderCallback).recordService, 1003, new Object[0]);

                        ((RecordService.SurfaceStateListener) renderCallback).recordService.stopCapture();
                        OnRecordListener listener = RecordService.listener;
                        if (listener != null) {
                            listener.onRecord(1, 1003, "CreateVulkanDisplayFail");
                        }
                        return;
                    }
                } catch (Exception e) {
                    ((RecordService.SurfaceStateListener) renderCallback).onRenderInitFailed();
                    return;
                }
                ((RecordService.SurfaceStateListener) renderCallback).onRenderReady();
            } else if (eglCore == null) {
                try {
                    // The EglCore is built from the EGLContext stored in the config map under
                    // 102201, with flags for a recordable config and trying GLES3. The pbuffer
                    // gives that context a surface to be current on before the window surface
                    // exists.
                    EGLContext eglContext = (EGLContext) ConfigCache.values.get(102201);
                    eglCore = new EglCore(eglContext, EglCore.FLAG_RECORDABLE | EglCore.FLAG_TRY_GLES3);
                    offscreenSurface = new EglPbufferSurface(
                            eglCore,
                            width,
                            height);
                } catch (Exception e) {
                    ((RecordService.SurfaceStateListener) renderCallback).onEglContextFailed();
                    LogUtil.e("PSR GetRenderTextureData", e.getMessage());
                    return;
                }

                try {
                    // The pbuffer must be current before the program is created, since GL objects
                    // need a current context. A failure here leaves eglCore set, so a repeated -1
                    // does not retry until -2 clears it.
                    offscreenSurface.makeCurrent();
                    glRenderer = createTextureProgram();
                    windowSurface = new EglWindowSurface(eglCore, surface, false);
                } catch (Exception e) {
                    ((RecordService.SurfaceStateListener) renderCallback).onRenderInitFailed();
                    return;
                }
                ((RecordService.SurfaceStateListener) renderCallback).onRenderReady();
            }
        }

        /**
         * Vulkan calls CleanUp on each -2. GL releases the surfaces and the drawer before eglCore
         * and nulls each field, so a repeated -2 does nothing and a later -1 can build the GL
         * state again.
         */
        public void release() {
            if (useVulkan) {
                VulkanRTSdk.getInstance().CleanUp();
            } else {
                if (windowSurface != null) {
                    windowSurface.releaseSurface();
                    windowSurface = null;
                }
                if (offscreenSurface != null) {
                    offscreenSurface.releaseSurface();
                    offscreenSurface = null;
                }

                if (glRenderer != null) {
                    glRenderer.release(true);
                    glRenderer = null;
                }

                if (eglCore != null) {
                    eglCore.release();
                    eglCore = null;
                }
            }
        }

        @Override
        public void run() {
            LogUtil.i("PSR GetRenderTextureData", "GetRenderTextureDataThread start");
            try {
                // take blocks until a command arrives; interrupting the thread ends the loop
                // through the catch below.
                while (true) {
                    // -1 init, -2 release, -3 quit; other values are texture ids to draw
                    long frame = frameQueue.take();
                    if (frame == -1) {
                        initRender();
                        continue;
                    }
                    if (frame == -2) {
                        release();
                        continue;
                    }
                    // -3 returns without calling release, so -2 must be queued first to free the
                    // EGL or Vulkan resources.
                    if (frame == -3) {
                        return;
                    }
                    renderFrame(frame);
                }
            } catch (final InterruptedException e) {
                LogUtil.i("PSR GetRenderTextureData", "Error:" + e.getMessage());
            }
        }

        public void renderFrame(long frame) {
            // On the Vulkan path every non-command value triggers Render and the id itself is
            // ignored. On the GL path only positive ids are drawn, and only once init has created
            // windowSurface; frames that arrive earlier are dropped silently.
            if (useVulkan) {
                VulkanRTSdk.getInstance().Render();
            } else if (frame > 0) {
                try {
                    if (windowSurface != null) {
                        windowSurface.makeCurrent();
                        GLES20.glViewport(0, 0, width, height);
                        glRenderer.draw((int) frame, transformMatrix);
                        // Stamps the frame with System.nanoTime, a monotonic nanosecond clock,
                        // before swapping it into the encoder Surface.
                        windowSurface.setPresentationTime(System.nanoTime());
                        windowSurface.swapBuffers();
                    }
                } catch (Exception e) {
                    // Draw errors are logged and the loop continues with the next command.
                    LogUtil.e("PSR GetRenderTextureData", e.getMessage());
                }
            }
        }

        public RenderThread(int width, int height, Surface surface) {
            this.width = width;
            this.height = height;
            this.surface = surface;
            Matrix.setIdentityM(transformMatrix, 0);
            // Reads the same config key as the recorder, so the thread and the recorder agree on
            // the path.
            int mgrType = ConfigCache.getInt(103202, 10);
            useVulkan = (mgrType == 11);
        }

        public FrameDrawer createTextureProgram() {
            // Returns the existing drawer if there is one, so the config keys below are read only
            // when the drawer is first created.
            if (glRenderer != null) {
                return glRenderer;
            }
            int textureFormat = ConfigCache.getInt(103206, 12);
            boolean yFlip = ConfigCache.getBoolean(103207, false);

            // The defaults (player type 16, format 12, no flip) select TEXTURE_2D. Player type 17
            // switches to the BGRA programs, a format other than 12 selects the gamma-correction
            // variant, and the flip flag selects the YFLIP variant.
            int playerType = ConfigCache.getInt(103208, 16);
            GlProgram.ProgramType programType;
            if (playerType == 17) {
                if (textureFormat == 12) {
                    programType = yFlip ? GlProgram.ProgramType.TEXTURE_2D_BGRA_YFLIP : GlProgram.ProgramType.TEXTURE_2D_BGRA;
                } else {
                    programType = yFlip ? GlProgram.ProgramType.TEXTURE_2D_BGRA_GAMMA_CORRECTION_YFLIP : GlProgram.ProgramType.TEXTURE_2D_BGRA_GAMMA_CORRECTION;
                }
            } else {
                if (textureFormat == 12) {
                    programType = yFlip ? GlProgram.ProgramType.TEXTURE_2D_YFLIP : GlProgram.ProgramType.TEXTURE_2D;
                } else {
                    programType = yFlip ? GlProgram.ProgramType.TEXTURE_2D_GAMMA_CORRECTION_YFLIP : GlProgram.ProgramType.TEXTURE_2D_GAMMA_CORRECTION;
                }
            }

            return new FrameDrawer(new GlProgram(programType));
        }
    }

}

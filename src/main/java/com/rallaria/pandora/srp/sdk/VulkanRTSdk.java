/*
 * Loads the VulkanRT native library once into a process-wide singleton and exposes its renderer
 * entry points as native methods; callers check isSystemLoadSuccess before using them.
 */
package com.rallaria.pandora.srp.sdk;

import android.content.res.AssetManager;
import android.view.Surface;

import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * JNI wrapper of the Vulkan renderer library (libVulkanRT), which draws the game's Vulkan render
 * target into the encoder's Surface.
 */
public class VulkanRTSdk {

    private static final String TAG = "PSR VulkanRTSdk";
    private static final VulkanRTSdk sInstance = new VulkanRTSdk();
    private static boolean isLoadSuccess;

    private VulkanRTSdk() {
    }

    public static VulkanRTSdk getInstance() {
        return sInstance;
    }

    /**
     * A failed load is logged and leaves the flag false, so a later call tries again; after a
     * success, further calls do nothing.
     */
    public void systemLoadLibrary() {
        if (!isLoadSuccess) {
            try {
                System.loadLibrary("VulkanRT");
                isLoadSuccess = true;
            } catch (UnsatisfiedLinkError ex) {
                LogUtil.e(TAG, ex.getMessage(), ex);
            }
        }
    }

    public boolean isSystemLoadSuccess() {
        return isLoadSuccess;
    }

    /**
     * Each native method throws UnsatisfiedLinkError if it is called before the library has
     * loaded.
     */
    public native void SetAssetManager(AssetManager assetManager);

    public native void SetCodecSurface(Surface surface);

    public native void SetRTVkImage(long image, int width, int height);

    public native boolean Init();

    public native void Render();

    public native void Pause();

    public native void CleanUp();
}

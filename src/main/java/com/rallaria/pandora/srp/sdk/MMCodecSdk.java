/*
 * Loads the native codec libraries once, when the class initialises, and exposes their functions
 * as native methods on one shared instance. isSystemLoadSuccess reports whether that load worked,
 * and systemLoadLibrary can retry it later. Calling a native method while the libraries are not
 * loaded throws UnsatisfiedLinkError.
 */
package com.rallaria.pandora.srp.sdk;

import android.content.res.AssetManager;

import com.rallaria.pandora.srp.util.log.LogUtil;
import com.rallaria.srp.screenrecord.RecordSettings;

import java.nio.ByteBuffer;

/**
 * 多媒体编解码 SDK 封装类
 * 功能：通过 JNI 调用原生编解码库（MMCodecSdk.so），提供录制、视频剪辑、解码等能力
 * 设计：单例模式，类加载时加载 so 库
 */
public class MMCodecSdk {

    private static final String TAG = "PSR MMCodecSdk";
    /**
     * Assigned in the static block whatever the load outcome, so getInstance never returns null.
     */
    private static volatile MMCodecSdk sInstance = null;

    /**
     * so 库是否加载成功
     */
    private static boolean isLoadSuccess;
    static {
        // If WGRecorder fails to load, avbase and MMCodecSdk are not attempted and the flag stays
        // false.
        try {
            // 支持游戏内音频时加载 WGRecorder 库
            if (RecordSettings.INSTANCE.isGameInnerMusicSupported()) {
                System.loadLibrary("WGRecorder");
            }
            // 加载核心编解码库 avbase 和 MMCodecSdk
            System.loadLibrary("avbase");
            System.loadLibrary("MMCodecSdk");
            isLoadSuccess = true;
            LogUtil.i(TAG, "isloadSuccess true: ");
        } catch (UnsatisfiedLinkError ex) {
            isLoadSuccess = false;
            LogUtil.e(TAG, ex.getMessage(), ex);
        }
        // The instance exists even after a failed load, so callers can still check
        // isSystemLoadSuccess.
        sInstance = new MMCodecSdk();
    }

    /**
     * 判断so是否加载成功
     * @return true--加载成功，false--加载失败
     */
    public boolean isSystemLoadSuccess () {
        // Reads the static flag shared by all callers.
        return isLoadSuccess;
    }

    /**
     * 视频剪辑与合并
     * @param videoCutAudioInfos 剪辑和合并信息数组
     * @return 剪辑合并结果
     */
    public native int VideoCutMerge(VideoCutAudioInfo[] videoCutAudioInfos);

    /**
     * 解码 Asset 中的音频
     */
    public native boolean AudioDecode(AssetManager assetManager, String assetName, int sampleRate);

    public native String NativeGetPackageName();

    public native int[] GetAudioConfig();

    public native int GetAudioSamplesPerFrame();

    public native int ReadAudioBytes(byte[] byteBuffer, int offsetInShorts);

    public native int ReadAudioData(ByteBuffer byteBuffer, int offsetInShorts);

    public native void SetWwiseListenerStatus(boolean enable);

    public native void SetLogLevel(int level);

    public native void EnableVariableIsRecording(boolean useWwiseCapture);

    // 解码音频并写入文件
    public native boolean DecodeAudioToFile(String inputFilePath, String outPutPath, int format);

    public native boolean SetCallback(Class cls, RecordCallback recordCallback);
    public native boolean ReleaseCallback();

    public native void StartRecord();
    public native void StopRecord();

    /**
     * 私有构造函数，禁止外部实例化
     */
    private MMCodecSdk() {
    }

    /**
     * 获取单例实例
     * @return MMCodecSdk 实例
     */
    public static MMCodecSdk getInstance() {
        // No lazy creation happens here; the instance was built during class initialisation.
        return sInstance;
    }

    /**
     * 未加载成功时重新加载 avbase 和 MMCodecSdk 库
     */
    public void systemLoadLibrary() {
        LogUtil.i(TAG, "systemLoadLibrary");
            // Does nothing once the flag is true; the retry does not include WGRecorder.
            if (!isLoadSuccess) {
                try {
                    System.loadLibrary("avbase");
                    System.loadLibrary("MMCodecSdk");
                    isLoadSuccess = true;
                    LogUtil.i(TAG, "isloadSuccess true: ");
                } catch (UnsatisfiedLinkError ex) {
                    // On another failure the flag stays false, so this retry can be called again.
                    isLoadSuccess = false;
                    LogUtil.e(TAG, ex.getMessage(), ex);
                }
            }
    }
}

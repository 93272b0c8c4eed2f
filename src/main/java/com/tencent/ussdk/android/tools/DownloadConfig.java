/*
 * Holds one process-wide static size limit for downloads and answers whether a given byte count
 * exceeds it. The limit starts at 50 MB and can be changed from the manifest meta-data key
 * USSDK_MAX_FILE_SIZE_MB through initFromManifest, or set directly in MB or bytes. The setters
 * ignore non-positive values, and resetToDefault restores 50 MB. Since the state is static, the
 * last successful setter call wins for all callers.
 */
package com.tencent.ussdk.android.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * 下载配置管理类
 * 用于管理文件下载的最大文件限制配置
 */
public class DownloadConfig {
    
    private static final String TAG = "DownloadConfig";
    
    // 默认最大文件大小：50MB
    private static final long DEFAULT_MAX_FILE_SIZE = 50 * 1024 * 1024;
    
    // 当前最大文件大小（单位：字节）
    private static long maxFileSize = DEFAULT_MAX_FILE_SIZE;
    
    // 标记是否已从 AndroidManifest 加载过配置
    private static boolean isInitializedFromManifest = false;
    
    // 用于从 AndroidManifest meta-data 读取配置的 key
    private static final String META_DATA_MAX_FILE_SIZE = "USSDK_MAX_FILE_SIZE_MB";
    
    /**
     * 从 AndroidManifest 的 meta-data 初始化配置
     * 
     * 使用方法：
     * DownloadConfig.initFromManifest(context);
     * 
     * AndroidManifest.xml 配置示例：
     * <meta-data
     *     android:name="USSDK_MAX_FILE_SIZE_MB"
     *     android:value="50" />
     * 
     * @param context 上下文对象
     */
    public static void initFromManifest(Context context) {
        if (context == null) {
            Log.w(TAG, "Context is null, cannot read manifest configuration");
            return;
        }
        
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(
                    context.getPackageName(), 
                    PackageManager.GET_META_DATA
            );
            
            if (appInfo.metaData != null && appInfo.metaData.containsKey(META_DATA_MAX_FILE_SIZE)) {
                // The value is read as an int MB count. A value of 0 or below is ignored by
                // setMaxFileSizeInMB, yet the flag below is still set to true.
                int maxSizeMB = appInfo.metaData.getInt(META_DATA_MAX_FILE_SIZE, 50);
                setMaxFileSizeInMB(maxSizeMB);
                Log.d(TAG, "Loaded max file size from manifest: " + maxSizeMB + "MB");
                isInitializedFromManifest = true;
            } else {
                Log.d(TAG, "No max file size configuration found in manifest, using default: " 
                        + (DEFAULT_MAX_FILE_SIZE / (1024 * 1024)) + "MB");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to read manifest configuration", e);
        }
    }
    
    /**
     * 获取当前最大文件大小（字节）
     * @return 最大文件大小（字节）
     */
    public static long getMaxFileSize() {
        return maxFileSize;
    }
    
    /**
     * 设置最大文件大小（以 MB 为单位）
     * @param mb 文件大小（MB）
     */
    public static void setMaxFileSizeInMB(long mb) {
        // mb is a long here, so large values such as 4096 give 4,294,967,296 bytes without int
        // overflow; 100 gives 104,857,600.
        if (mb > 0) {
            maxFileSize = mb * 1024 * 1024;
            Log.d(TAG, "Set max file size to: " + mb + "MB (" + maxFileSize + " bytes)");
        }
    }
    
    /**
     * 设置最大文件大小（以字节为单位）
     * @param bytes 文件大小（字节）
     */
    public static void setMaxFileSizeInBytes(long bytes) {
        if (bytes > 0) {
            maxFileSize = bytes;
            Log.d(TAG, "Set max file size to: " + bytes + " bytes");
        }
    }
    
    /**
     * 重置为默认值
     */
    public static void resetToDefault() {
        maxFileSize = DEFAULT_MAX_FILE_SIZE;
        Log.d(TAG, "Reset max file size to default: " + (DEFAULT_MAX_FILE_SIZE / (1024 * 1024)) + "MB");
    }
    
    /**
     * 检查文件大小是否超过限制
     * @param fileSize 文件大小（字节）
     * @return true 如果文件大小超过限制，false 否则
     */
    public static boolean isFileSizeExceeded(long fileSize) {
        // The comparison is strict, so a file exactly at the limit (52,428,800 bytes by default)
        // is allowed.
        return fileSize > maxFileSize;
    }
    
    /**
     * 检查是否已从 AndroidManifest 初始化
     * @return true 如果从 AndroidManifest 加载过配置
     */
    public static boolean isInitializedFromManifest() {
        return isInitializedFromManifest;
    }
    
    /**
     * 获取默认最大文件大小（用于参考）
     * @return 默认最大文件大小（字节）
     */
    public static long getDefaultMaxFileSize() {
        return DEFAULT_MAX_FILE_SIZE;
    }
}

/*
 * Copies local files and fetches remote web URLs into one cache subfolder, then reports the saved
 * paths or an error through a listener. download works through the inputs in order on the calling
 * thread. Local paths go through copyFile. Web URLs run as a DownloadTask on a new one-thread
 * executor, and the caller waits for each result, so the whole call blocks until every item is
 * handled. The static save path is written by download and read by DownloadTask, so download must
 * run before any task. downloadBitmaps decodes the files that download produces, and
 * bitmapToByteArray encodes a bitmap as PNG bytes.
 */
package com.tencent.ussdk.android.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Patterns;

import com.tencent.ussdk.android.api.config.USSDKConfig;
import com.tencent.ussdk.android.tools.log.IMLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 媒体文件下载工具类
 *
 * 支持下载多个图片和视频文件，并将下载完成的文件保存到应用的缓存目录中。
 */
public class MediaDownloadTools {

    private static final String TAG = "GLMediaTools";

    /**
     * Cache folder shared with DownloadTask. It stays null until download has run once, and each
     * call to download sets it again from the given context.
     */
    private static String mSavePath;
    /**
     * 媒体文件下载监听器
     * 用于通知媒体文件下载完成和失败事件
     */
    public interface OnMediaDownloadListener {
        /**
         * 当所有媒体文件下载完成时回调
         * 
         * @param filePaths 下载完成的文件路径列表，按照输入URL的顺序排列
         */
        void onAllMediaDownloaded(List<String> filePaths);
        
        /**
         * 当媒体文件下载失败时回调
         * 
         * @param errorMessage 错误信息
         */
        void onMediaDownloadFailed(String errorMessage);
    }
    
    /**
     * 获取媒体文件下载路径
     * 
     * @param context 应用上下文，用于获取缓存目录
     * @return 下载文件保存路径
     */
    public static  String getDownloadPath(Context context) {
        // Builds the same folder string that download assigns to the save path, so callers can
        // find the files without downloading. This method does not create the folder.
        return context.getCacheDir().getAbsolutePath() + "/USSDKDownloadedMedia/"; // 缓存目录下的媒体文件夹
    }
    
    /**
     * 下载多个媒体文件（图片或视频）
     * 
     * @param context 应用上下文，用于获取缓存目录
     * @param mediaUrls 媒体文件URL列表（可以是本地路径或远程URL）
     * @param listener 下载结果监听器
     */
    public static void download(Context context, String[] mediaUrls, OnMediaDownloadListener listener) {
        // 确保下载路径存在
        mSavePath = context.getCacheDir().getAbsolutePath() + "/USSDKDownloadedMedia/";
        File downloadDir = new File(mSavePath);
        // If the folder cannot be created, the failure shows up later, when copying or writing
        // into it, and is reported through the listener.
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        // 保存下载任务
        List<String> filePaths = new ArrayList<>();

        // allDownloaded and errorMessage carry the first failure out of the loop. The generic
        // message stays only when no step set a more specific one, for example when an input was
        // skipped as neither a file nor a web URL.
        boolean allDownloaded = true;
        String errorMessage = "Failed to download one or more media";

        // 遍历所有URL，并根据URL类型处理
        for (String mediaUrl : mediaUrls) {
            // 如果是本地文件，则直接将文件拷贝到缓存文件目录下
            File file = new File(mediaUrl);
            // The local-file check runs first, so a string that names an existing file is copied
            // even if it also matches the web URL pattern.
            if (file.exists()) {
                IMLogger.d("the url: " + mediaUrl + " is local, just save to cache folder");

                String fileName = file.getName();
                // The copy keeps the source's name, so two inputs with the same file name from
                // different folders map to the same target, and the later copy replaces the
                // earlier one.
                File targetFile = new File(mSavePath, fileName);

                if (!copyFile(file, targetFile)) {
                    allDownloaded = false;
                    errorMessage = "Failed to copy local file: " + mediaUrl;
                    // Any failure stops the loop at once. Files already copied or downloaded stay
                    // in the folder but are not reported.
                    break;
                } else {
                    filePaths.add(targetFile.getAbsolutePath());
                }
                // 拷贝成功，继续处理下一个URL
                continue;
            }

            // 如果是远程WEB文件，则调用异步下载
            if (Patterns.WEB_URL.matcher(mediaUrl).matches()) {
                IMLogger.d("the url: " + mediaUrl + " is remote, start download it");

                // 使用线程池进行单线程下载
                ExecutorService executor = Executors.newFixedThreadPool(1);
                // future.get below blocks this thread until the task ends, so remote downloads run
                // one after another even though an executor is used.
                Future<String> future = executor.submit(new DownloadTask(mediaUrl));

                try {
                    // 等待下载完成并获取结果
                    String filePath = future.get();
                    // DownloadTask catches its own errors and returns null, so a null here is the
                    // usual failure path. The catch below handles interruption and anything the
                    // task lets escape.
                    if (filePath != null) {
                        filePaths.add(filePath);
                    } else {
                        allDownloaded = false;
                        errorMessage = "Download task returned null for URL: " + mediaUrl;
                        break;
                    }
                } catch (Exception e) {
                    IMLogger.e("Error downloading media", e);
                    allDownloaded = false;
                    errorMessage = "Download failed for URL: " + mediaUrl + ", error: " + e.getMessage();
                    break;
                } finally {
                    // Shutting down in finally releases the executor thread for this URL whether
                    // the task succeeded or not.
                    executor.shutdown();
                }
            } else {
                // A skipped input adds no path, so the check after the loop fails the whole call
                // with the generic message, even though the loop goes on.
                IMLogger.d("the url: " + mediaUrl + " is not a valid URL, or not exist local file");
            }
        }
        
        // 检查是否所有文件都下载成功
        if (allDownloaded && !filePaths.isEmpty() && filePaths.size() == mediaUrls.length) {
            // 所有文件都下载成功
            IMLogger.d("All media downloaded successfully");
            // Reached only when each input produced a path, so an empty input array always ends in
            // onMediaDownloadFailed. Both callbacks run on the thread that called download.
            if (listener != null) {
                listener.onAllMediaDownloaded(filePaths);
            }
        } else {
            // 有文件下载失败
            IMLogger.e("Failed to download one or more media: " + errorMessage);
            if (listener != null) {
                listener.onMediaDownloadFailed(errorMessage);
            }
        }
    }
    
    /**
     * 下载多个图片文件并返回Bitmap对象
     * 
     * @param context 应用上下文，用于获取缓存目录
     * @param imageUrls 图片URL列表（可以是本地路径或远程URL）
     * @param listener Bitmap下载结果监听器
     */
    public static void downloadBitmaps(Context context, String[] imageUrls, final OnBitmapDownloadListener listener) {
        // 使用主下载方法下载所有文件
        download(context, imageUrls, new OnMediaDownloadListener() {
            // Runs on the caller's thread right after download finishes. Files that BitmapFactory
            // cannot decode, such as videos, are dropped, so the bitmap list can be shorter than
            // the input and may no longer line up with it by index.
            @Override
            public void onAllMediaDownloaded(List<String> filePaths) {
                List<Bitmap> bitmaps = new ArrayList<>();
                
                // 将下载的文件转换为Bitmap
                for (String filePath : filePaths) {
                    // Decodes at full size with no sampling options, so memory use grows with each
                    // image's pixel count.
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    if (bitmap != null) {
                        bitmaps.add(bitmap);
                    }
                }
                
                // 通知监听器
                if (listener != null) {
                    // Called even when nothing decoded; in that case the list is empty.
                    listener.onAllBitmapDownloaded(bitmaps);
                }
            }
            
            @Override
            public void onMediaDownloadFailed(String errorMessage) {
                // 通知监听器
                if (listener != null) {
                    // Passes the download error through unchanged; no bitmap is decoded on this
                    // path.
                    listener.onBitmapDownloadFailed(errorMessage);
                }
            }
        });
    }
    
    /**
     * 将图片文件转换为byte数组
     * 
     * @param bitmap 图片文件bitmap
     * @return byte数组，如果转换失败则返回null
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        if (bitmap == null){
            return null;
        }

        // 使用ByteArrayOutputStream来保存压缩后的图片数据
        byte[] byteArray = null;
        // The bitmap is recycled in finally on every path, so the caller must not draw or reuse it
        // after this call, even when null is returned.
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            byteArray = outputStream.toByteArray();
        } catch (Exception e) {
            IMLogger.d("get bitmap data failed, decodeFile failed: " + e.getMessage());
        } finally{
            // 回收bitmap
            bitmap.recycle();
        }
        // Null means either a null bitmap or an exception during compression.
        return byteArray;
    }

    /**
     * Bitmap下载结果监听器
     * 用于通知Bitmap下载完成和失败事件
     */
    public interface OnBitmapDownloadListener {
        /**
         * 当所有Bitmap下载完成时回调
         */
        void onAllBitmapDownloaded(List<Bitmap> bitmaps);
        
        /**
         * 当Bitmap下载失败时回调
         */
        void onBitmapDownloadFailed(String errorMessage);
    }

    /**
     * 复制文件
     *
     * @param source 源文件
     * @param target 目标文件
     * @return 是否复制成功
     */
    private static boolean copyFile(File source, File target) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            // Checked again here even though download has already tested existence; a missing
            // source returns false without logging.
            if (!source.exists()) {
                return false;
            }
            inChannel = new FileInputStream(source).getChannel();
            // FileOutputStream creates or truncates the target, so an existing file with the same
            // name is replaced.
            outChannel = new FileOutputStream(target).getChannel();
            // Writes from offset 0 of the target, for the source size as measured at this moment.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            return true;
        } catch (IOException e) {
            IMLogger.e("Error copying file: " + source.getAbsolutePath(), e);
            return false;
        } finally {
            try {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            } catch (IOException e) {
                IMLogger.e("Error closing file channels", e);
            }
        }
    }
    
    /**
     * 下载任务类，用于异步下载媒体文件
     */
    private static class DownloadTask implements Callable<String> {
        
        /**
         * Used both to open the connection and as the fallback source of the file extension.
         */
        private final String mUrl;
        private static final int CONNECT_TIMEOUT_MS = 5000;   // 5秒
        /**
         * The read timeout limits each wait for data, not the whole transfer, so a slow but steady
         * download can take longer than 10 seconds.
         */
        private static final int READ_TIMEOUT_MS = 10000;     // 10秒
        
        public DownloadTask(String url) {
            mUrl = url;
        }

        /**
         * 根据Content-Type获取文件扩展名
         *
         * @param contentType HTTP响应头中的Content-Type字段
         * @return 文件扩展名
         */
        private String getFileExtensionFromContentType(String contentType) {
            // A missing Content-Type returns null at once and skips the URL fallback below.
            if (contentType == null) {
                return null;
            }

            // 转换为小写，防止case问题
            contentType = contentType.toLowerCase();

            // 常见MIME类型映射
            switch (contentType) {
                case "image/jpeg":
                case "image/jpg":
                    return ".jpg";
                case "image/png":
                    return ".png";
                case "image/gif":
                    return ".gif";
                case "image/bmp":
                    return ".bmp";
                case "image/webp":
                    return ".webp";
                case "video/mp4":
                    return ".mp4";
                case "video/avi":
                    return ".avi";
                case "video/mov":
                    return ".mov";
                case "video/mkv":
                    return ".mkv";
                case "video/webm":
                    return ".webm";
                case "audio/mpeg":
                    return ".mp3";
                case "audio/wav":
                    return ".wav";
                case "audio/aac":
                    return ".aac";
                default:
                    // 如果是未知的类型，尝试从URL中获取扩展名
                    if (mUrl != null) {
                        int lastDotIndex = mUrl.lastIndexOf('.');
                        if (lastDotIndex > mUrl.lastIndexOf('/') && lastDotIndex < mUrl.length() - 1) {
                            String ext = mUrl.substring(lastDotIndex);
                            // The extension includes the dot, so at most four characters may
                            // follow it. A query string such as ".png?size=2" is longer and yields
                            // null.
                            if (ext.length() <= 5) { // 简单验证扩展名长度
                                return ext;
                            }
                        }
                    }
                    return null;
            }
        }

        /**
         * Returns the saved file's absolute path, or null. Exceptions and OutOfMemoryError are
         * caught and logged; other errors still propagate through the Future.
         */
        @Override
        public String call() {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            HttpURLConnection connection = null;
            File outputFile = null;
            boolean downloaded = false;
            
            try {
                URL url = new URL(mUrl);
                connection = (HttpURLConnection) url.openConnection();
                
                // 设置超时时间
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.connect();
                
                // 检查HTTP响应码
                int responseCode = connection.getResponseCode();
                // Only 200 is accepted; any other code, including other 2xx codes, ends the task
                // with null.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    IMLogger.e("Server returned HTTP " + responseCode + " for URL: " + mUrl);
                    return null;
                }

                // 获取文件扩展名，首先从Content-Type获取
                String contentType = connection.getContentType();
                String fileExtension = getFileExtensionFromContentType(contentType);
                // The literal passed here is 50*1024*1024, which is 52,428,800 bytes. The image
                // branch below passes 10*1024*1024, which is 10,485,760 bytes.
                long maxFileSize = USSDKConfig.getOrMetaData("USSDK_MAX_VIDEO_DOWNLOAD_SIZE",
                        "USSDK_MAX_VIDEO_DOWNLOAD_SIZE",
                        50 * 1024 * 1024); // 50M

                // The limit follows the extension, which can come from the URL fallback. An
                // unknown type, or a video or audio extension, keeps the larger value.
                if (Objects.equals(fileExtension, ".jpg")
                        || Objects.equals(fileExtension, ".png")
                        || Objects.equals(fileExtension, ".bmp")
                        || Objects.equals(fileExtension, ".gif")
                        || Objects.equals(fileExtension, ".webp")) {
                    maxFileSize = USSDKConfig.getOrMetaData("USSDK_MAX_IMAGE_DOWNLOAD_SIZE",
                            "USSDK_MAX_IMAGE_DOWNLOAD_SIZE",
                            10*1024*1024); // 10M
                }
                IMLogger.d("Curr Max file size: " + maxFileSize + " bytes");

                // 检查文件大小
                int fileSize = connection.getContentLength();
                // getContentLength returns -1 when the length is unknown or does not fit in an
                // int, so this early check only rejects declared sizes above the limit. The read
                // loop enforces the limit in every case.
                if (fileSize > maxFileSize) {
                    IMLogger.e("File size " + fileSize + " bytes exceeds maximum limit " + maxFileSize + " bytes for URL: " + mUrl);
                    return null;
                }

                if (fileSize == -1) {
                    IMLogger.w("Content-Length is unknown for URL: " + mUrl + ", will monitor file size during download");
                }

                inputStream = connection.getInputStream();
                inputStream = new BufferedInputStream(inputStream);
                
                // 生成文件名和保存路径
                String fileName = generateMD5(mUrl) + "_" + System.currentTimeMillis();
                // The name is the 32 hex characters of the URL's MD5, an underscore and the
                // current milliseconds. The time suffix keeps repeated downloads of the same URL
                // from overwriting each other, unless they fall in the same millisecond.
                if (fileExtension != null && !fileExtension.isEmpty()) {
                    fileName += fileExtension;
                }
                // If download has never set the save path, a null parent makes this a path
                // relative to the working directory.
                outputFile = new File(mSavePath, fileName);
                outputStream = new FileOutputStream(outputFile);
                
                // 读取数据并写入文件
                byte[] buffer = new byte[1024];
                int bytesRead;
                long totalBytesRead = 0;
                
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    totalBytesRead += bytesRead;
                    // Checked before writing, so the chunk that crosses the limit is never
                    // written. For example, with a 10,485,760-byte limit and full 1024-byte reads,
                    // the read that brings the total to 10,486,784 stops the task.
                    if (totalBytesRead > maxFileSize) {
                        IMLogger.e("Downloaded file size " + totalBytesRead + " bytes exceeds maximum limit " + maxFileSize + " bytes for URL: " + mUrl);
                        return null;
                    }
                    outputStream.write(buffer, 0, bytesRead);
                }
                
                // Set just before the success return. This is the only path that keeps the file.
                downloaded = true;
                return outputFile.getAbsolutePath();
            } catch (SocketTimeoutException e) {
                IMLogger.e("Download timeout for URL: " + mUrl + ", error: " + e.getMessage());
                return null;
            } catch (IOException e) {
                IMLogger.e("Network error downloading media for URL: " + mUrl + ", error: " + e.getMessage());
                return null;
            } catch (OutOfMemoryError e) {
                IMLogger.e("Memory error downloading large file for URL: " + mUrl + ", error: " + e.getMessage());
                return null;
            } catch (Exception e) {
                IMLogger.e("Unexpected error downloading media for URL: " + mUrl + ", error: " + e.getMessage());
                return null;
            } finally {
                try {
                    // Closes the streams in reverse order of opening, then disconnects. Closing
                    // the buffered wrapper also closes the connection's stream beneath it.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    IMLogger.e("Error closing resources", e);
                }
                // A download cut short by the size limit or an error leaves no partial file behind.
                if (!downloaded && outputFile != null) {
                    outputFile.delete();
                }
            }
        }

        /**
         * 使用MD5生成字符串的哈希值
         *
         * @param input 需要生成哈希的输入字符串
         * @return MD5哈希值的十六进制表示
         */
        private String generateMD5(String input) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                // Hashes the URL's bytes in the platform default charset, which is UTF-8 on
                // Android.
                byte[] messageDigest = md.digest(input.getBytes());

                // 将字节数组转换为十六进制字符串
                StringBuilder hexString = new StringBuilder();
                for (byte messageDigestByte : messageDigest) {
                    // Masking with 0xff maps the signed byte to 0 to 255, so byte -1 becomes "ff".
                    // Values below 16 give a single digit and get a leading '0', so the 16-byte
                    // digest always yields 32 characters.
                    String hex = Integer.toHexString(0xff & messageDigestByte);
                    if (hex.length() == 1) {
                        hexString.append('0');
                    }
                    hexString.append(hex);
                }

                return hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                // The fallback UUID string is 36 characters with hyphens. The file name changes
                // shape but each call still gets a different value.
                IMLogger.e("MD5 algorithm not available", e);
                // 如果MD5算法不可用，返回一个随机生成的唯一ID作为备选方案
                return UUID.randomUUID().toString();
            }
        }
    }
}

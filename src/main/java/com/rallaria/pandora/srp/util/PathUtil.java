/*
 * Builds and cleans the storage paths for recorded videos and their thumbnails. Most paths start
 * at getVideoRootPath, an app-specific external folder, to which getVideoPathDir adds a per-type
 * subfolder and an optional TMP level, creating them on disk. The create methods then add names
 * built from the current time. Smaller helpers split paths, read bitmaps from assets or files, and
 * remove files by modification time.
 */
package com.rallaria.pandora.srp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.rallaria.pandora.srp.util.log.LogUtil;
import com.rallaria.srp.screenrecord.AppContext;
import com.rallaria.srp.screenrecord.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PathUtil {
    private static String TAG = "PSR PathUtil";
    private static final String SCREEN_RECORD_ROOT = "GameJoyRecorder";
    private static final String MOMENT_FILE_NAME = "ScreenRecord";
    private static final String MANUAL_FILE_NAME = "ManualScreenRecord";
    private static final String JUDGEMENT_FILE_NAME = "JudgementScreenRecord";
    private static final String CUT_MERGE_FILE_NAME = "CutMerge";
    private static final String IMAGE_FILE_NAME = "ScreenRecordImg";
    private static final String IMAGE_FILE_NAME_OLD = "ScreenRcordImg";
    private static final String AR_FILE_NAME = "ArRecord";
    private static final String COMMON_DATE = "yyyyMMddHHmmss";
    public static final String SUFFIX_TMP = ".tmp";
    public static final String SUFFIX_MP4 = ".mp4";
    public static final String SUFFIX_TMP_MP4 = "_tmp.mp4";
    public static final String DEFAULT_TMP = "TMP";

    /**
     * 清理手动、精彩时刻、剪辑合成及缩略图目录
     * Only files last changed cleanDays days ago or earlier go, so 0 empties the folders.
     */
    public static void cleanWorkFolders(int cleanDays) {
        // The 24L keeps the product in long arithmetic so large day counts cannot overflow int;
        // cleanDays 3 gives a cutoff of now minus 259,200,000 ms.
        long before = System.currentTimeMillis() - cleanDays * 24L * 60 * 60 * 1000;
        try {
            // Types 2, 1, 5 and 7 are the manual, moment, cut-merge and image folders;
            // getVideoPathDir creates any of them that are missing before they are cleaned.
            String[] fileList = new String[]{
                    getVideoPathDir(2, false),
                    getVideoPathDir(1, false),
                    getVideoPathDir(5, false),
                    getVideoPathDir(7, false),
            };
            for (String file : fileList) {
                FileUtil.deleteFile(new File(file), true, before);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "cleanWorkFolders failed: " + e.getMessage());
        }
    }

    /**
     * Names the image by local time to the second plus the millisecond remainder, which is not
     * zero-padded, so 5 ms adds one digit; the width 1280 and height 720 then give a name ending
     * "5-1280x720.png" in the image folder.
     */
    public static String createImgPath(int width, int height) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(COMMON_DATE);
        long currentTime = System.currentTimeMillis();
        Date date = new Date(currentTime);
        long subTime = currentTime % 1000;
        String fileName = dateFormat.format(date) + subTime;
        String imgPathDir = getVideoPathDir(7, false);
        fileName = imgPathDir + fileName + "-" + width + "x" + height + ".png";
        return fileName;
    }

    public static String createImgPathFromVideoFile(String videoFilePath, int width, int height) {
        if (videoFilePath == null) {
            return null;
        }
        String imgPath = null;
        // For "/a/b/clip.mp4" at 1280 by 720 the result is
        // "/a/b/ScreenRecordImg/clip-1280x720.png", placed beside the video rather than in the
        // shared image folder.
        String fileName = getFileName(videoFilePath);
        if (fileName != null) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
            imgPath = fileName + "-" + width + "x" + height + ".png";
            String fileDir = videoFilePath.substring(0, videoFilePath.lastIndexOf(File.separator));
            fileDir = fileDir + File.separator + IMAGE_FILE_NAME;
            try {
                File imgFile = new File(fileDir);
                imgFile.mkdir();
            } catch (Exception e) {
                // Only an exception from mkdir switches to the shared image folder; mkdir
                // returning false leaves the folder beside the video in use.
                fileDir = getVideoPathDir(7, false);
            }
            File imgFile = new File(fileDir);
            imgFile.mkdir();
            imgPath = fileDir + File.separator + imgPath;
        }

        return imgPath;
    }

    public static String createVideoFilePath(int index, int type) {
        String videoPathTmp = createVideoFilePath(type, false);
        // Swaps the final extension for an index, so ".../<stamp>.mp4" with index 2 becomes
        // ".../<stamp>_2.mp4".
        videoPathTmp = videoPathTmp.substring(0, videoPathTmp.lastIndexOf(".")) + "_" + index + SUFFIX_MP4;
        return videoPathTmp;
    }

    public static String createVideoFilePath(int type, boolean isTemp) {
        // Names have one-second resolution, so two calls for the same type within one second
        // return the same path.
        SimpleDateFormat format = new SimpleDateFormat(COMMON_DATE);
        Date dateDisplay = new Date(System.currentTimeMillis());
        String timeStr = format.format(dateDisplay);
        String fileName = getVideoPathDir(type, isTemp);
        fileName = fileName + timeStr + SUFFIX_MP4;
        return fileName;
    }

    public static String createVideoFilePathTmp(int type) {
        // The path lands in the TMP subfolder of the type's folder.
        return createVideoFilePath(type, true);
    }

    /**
     * 删除文件夹里面的文件 last changed at or before the given time
     */
    static public void deleteFile(File currentFile, long before) {
        // Only files with a modification time at or before the cutoff are removed; folders are
        // walked but never deleted, and a path that is not a folder is ignored.
        if (!currentFile.isDirectory()) {
            return;
        }
        File files[] = currentFile.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile()) {
                if (f.lastModified() <= before) {
                    f.delete();
                }
            } else if (currentFile.isDirectory()) {
                // Entries that are not plain files are passed to the recursive call, which returns
                // at once for anything that is not a folder.
                deleteFile(f, before);
            }
        }
    }

    public static String getFileDir(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        // The parent is returned only for a path that exists; any other path gives null.
        if (file.exists()) {
            return file.getParent();
        }
        return null;
    }

    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (file.exists()) {
            return file.getName();
        } else if (path.contains(File.separator)) {
            return path.substring(path.lastIndexOf(File.separator) + 1);
        }
        return null;
    }

    public static final Bitmap getImageFromAsset(Context context, String imagePath) {
        Bitmap bitmap = null;
        InputStream in = null;
        // Any failure returns null, and the stream is closed in finally whether decoding worked or
        // not.
        try {
            in = context.getResources().getAssets().open(imagePath);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    public static final Bitmap getImageFromExtStorage(Context context, String imagePath) {
        File file = new File(imagePath);
        FileInputStream fis = null;
        Bitmap bitmap = null;
        try {
            // A missing file returns null without opening a stream.
            if (file.exists()) {
                fis = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(fis);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    /**
     * 获取Video存放 根目录
     *
     * @return Video存放 根目录
     */
    public static String getQTVideoRootPath() {
        // The lowercase folder is used when it exists, otherwise the capitalised name is chosen
        // and created; the path ends with a separator and is returned even if creation fails.
        String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String videoRootPathSuffix = File.separator + "tencent";
        File tencentFile = new File(externalStoragePath + videoRootPathSuffix);
        if (!tencentFile.exists()) {
            videoRootPathSuffix = File.separator + "Tencent";
        }
        String videoPath = externalStoragePath + videoRootPathSuffix + File.separator;
        File file = new File(videoPath);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                LogUtil.e(TAG, "create video root path failed :" + videoPath);
            }
        }
        return videoPath;
    }

    /**
     * 获取默认存放路径,如果外部存储可用，则存放至外部存储上
     */
    public static String getStorePath(Context aContext, String dirName) {
        String path = null;
        // Both checks must pass for the external path; otherwise the internal files folder is used
        // and dirName is ignored.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())//如果外部储存可用
                && Environment.getExternalStorageDirectory().canWrite()) //检测是否可写
        {//获取跟目录
            // dirName is joined with no separator, so it needs its own leading one to form a
            // subfolder.
            File sdcardDir = new File(Environment.getExternalStorageDirectory().getPath() + dirName);
            if (!sdcardDir.exists()) {
                sdcardDir.mkdirs();
            }
            path = sdcardDir.getAbsolutePath();
        } else {//存放至rom中
            path = aContext.getFilesDir().getAbsolutePath();
        }
        // Adding the slash means callers can append a file name directly.
        if (!path.endsWith("/")) {
            path += "/";
        }
        return path;
    }

    public static String getVideoPathDir(int type, boolean isTmp) {
        // The root already ends with a separator, so the type folder is appended directly.
        StringBuilder videoPathBuilder = new StringBuilder(PathUtil.getVideoRootPath());

        switch (type) {
            case 1:
                videoPathBuilder.append(MOMENT_FILE_NAME);
                break;
            case 2:
                videoPathBuilder.append(MANUAL_FILE_NAME);
                break;
            case 3:
                videoPathBuilder.append(JUDGEMENT_FILE_NAME);
                break;
            case 7:
                videoPathBuilder.append(IMAGE_FILE_NAME);
                break;
            case 4:
                videoPathBuilder.append(AR_FILE_NAME);
                break;
            case 5:
                videoPathBuilder.append(CUT_MERGE_FILE_NAME);
                break;
            default:
                // Any unknown type gets a folder literally named "6".
                videoPathBuilder.append(6);
                break;
        }

        videoPathBuilder.append(File.separator);
        // For type 2 with isTmp true the result is root + "ManualScreenRecord/TMP/".
        if (isTmp) {
            videoPathBuilder.append(DEFAULT_TMP).append(File.separator);
        }
        File videoPathFile = new File(videoPathBuilder.toString());
        if (!videoPathFile.exists()) {
            // A failed mkdirs is only logged; the path is returned anyway.
            if (!videoPathFile.mkdirs()) {
                LogUtil.e(TAG, "create source video file path fail : " + videoPathBuilder);
            }
        }
        return videoPathBuilder.toString();
    }

    /**
     * 获取Video存放 根目录
     *
     * @return Video存放 根目录
     */
    public static String getVideoRootPath() {
        // The trailing separator lets getVideoPathDir append folder names without adding one.
        String videoPath = AppContext.getAppContext().getExternalFilesDir(SCREEN_RECORD_ROOT).getAbsolutePath();
        return videoPath + File.separator;
    }
}

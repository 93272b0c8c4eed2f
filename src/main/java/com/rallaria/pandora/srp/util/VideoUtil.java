/*
 * Helpers for recorded video files: reading their dimensions and a quality level from metadata,
 * deleting them, estimating recording time from a size and the configured bitrate, and telling the
 * media scanner about new files. A private chain gathers files recursively with getFiles, sorts
 * them newest first in listFileSortByModifyTime, and lets keepVideoPoolCache delete all but a set
 * number of them.
 */
package com.rallaria.pandora.srp.util;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.rallaria.srp.screenrecord.BitrateSettings;
import com.rallaria.srp.screenrecord.ConfigCache;
import com.rallaria.srp.screenrecord.VideoQuality;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class VideoUtil {
    private static final String TAG = "PSR VideoUtil";

    /**
     * Callback that receives the destination path of a transcoded video.
     */
    public interface OnTransCodeListener {

        void onTransResult(final String desPath);
    }

    public static Point getRetrieverVideoWidthHeight(String path) throws IOException {
        // Returns null for an empty path, for platforms below GINGERBREAD_MR1, or for any failure,
        // since every Throwable is caught.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // Missing width or height metadata makes parseInt throw, and that also ends in
                // null.
                return new Point(Integer.parseInt(width), Integer.parseInt(height));
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            } finally {
                // The retriever is released on every path, including the early returns inside try.
                retriever.release();
            }
        }
        return null;
    }

    public static boolean deleteVideoByPath(String path) {
        // Returns false for null, for a missing file, or when the delete itself fails.
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    public static String getAvailableTime(double size) {
        // Key 100001 selects the stored quality, falling back to 2, and the quality type picks the
        // bitrate.
        int quality = ConfigCache.getInt(100001, 2);
        int bitrate = BitrateSettings.getBitrate(new VideoQuality(quality).type);
        // A per-minute size is bitrate times 60 divided by 8,000,000; a bitrate of 4,000,000 gives
        // 30, so size must be in the same unit.
        float mbPerMinute = bitrate * 60.0F / 8E06F;
        // With 30 per minute, size 45 gives 1.5 and "1.5分钟", while size 15 gives 0.5, below one
        // minute, so it becomes "30.0秒".
        double minute = new BigDecimal(size / mbPerMinute).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        String duration = "";
        if (minute < 1) {
            duration = minute * 60 + "秒";
        } else {
            duration = minute + "分钟";
        }
        return duration;
    }

    /**
     * get the file list on the path
     *
     * @param strPath       path
     * @param filelist      to set the value
     */
    private static List<File> getFiles(String strPath, List<File> filelist) {
        // Adds only plain files, descending into subfolders, into the given list and returns that
        // same list.
        File dir = new File(strPath);
        File[] files = dir.listFiles();
        if (dir.isDirectory()) {
            for (File aFile : files) {
                if (aFile.isDirectory()) {
                    getFiles(aFile.getAbsolutePath(), filelist);
                } else {
                    filelist.add(aFile);
                }
            }
        }
        return filelist;
    }

    /**
     * @return UUID
     */
    public static String getUUID() {
        // Removing the dashes leaves the 32 hex digits of a random UUID.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    public static int getVideoQualityByPath(String path) throws IOException {
        if (TextUtils.isEmpty(path)) {
            return -1;
        }
        Point point = getRetrieverVideoWidthHeight(path);
        if (point != null) {
            // The shorter side is used so orientation does not matter: 1920x1080 gives 3, 960x540
            // gives 2, 640x360 gives 1, and -1 means no size could be read.
            int size = Math.min(point.x, point.y);
            return size >= 720 ? 3 : size >= 540 ? 2 : 1;
        }
        return -1;
    }

    /**
     * keep videos by count , if the list size > count will delete the old videos
     *
     * @param path       is a video saver path , and the path contains video files only
     *
     * @param keepCount , keep videos count
     */
    private static void keepVideoPoolCache(String path, int keepCount) {
        // Files come newest first, so every index from keepCount on is an older file; with 5 files
        // and keepCount 3 the two oldest are deleted, and 0 deletes all of them, nested files
        // included.
        List<File> files = listFileSortByModifyTime(path);
        int count = files.size();
        for (int i = 0; i < count; i++) {
            if (i >= keepCount) {
                File file = files.get(i);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * sort files by modify time
     *
     * @param path
     */
    private static List<File> listFileSortByModifyTime(String path) {
        List<File> list = getFiles(path, new ArrayList<File>());
        if (list != null && list.size() > 0) {
            // The comparator orders by modification time descending, and files with equal times
            // keep their listing order because Collections.sort is stable.
            Collections.sort(list, new Comparator<File>() {
                @Override
                public int compare(File file, File newFile) {
                    if (file.lastModified() < newFile.lastModified()) {
                        return 1;
                    } else if (file.lastModified() == newFile.lastModified()) {
                        return 0;
                    } else {
                        return -1;
                    }
                }
            });

        }
        return list;
    }

    /**
     * update android file system
     */
    public static void scanFile(Context context, String filePath) {
        // Passing null for MIME types lets the scanner infer them from the extension; the scan
        // runs asynchronously and the callback only logs the resulting URI.
        MediaScannerConnection.scanFile(context,
                new String[]{filePath},
                null, new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i(TAG, "scanFile completed " + path + "-> uri=" + uri);
                    }
                });
    }
}

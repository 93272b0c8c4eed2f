package com.rallaria.srp.screenrecord;

import com.rallaria.pandora.srp.util.PathUtil;

import java.io.File;

public class FileUtil {
    /**
     * Deletes the files under dir, at any depth, last changed at or before the given time. With
     * deleteFolders, the emptied sub-folders go too; dir itself stays.
     */
    public static void deleteFile(File dir, boolean deleteFolders, long before) {
        PathUtil.deleteFile(dir, before);
        File[] folders = dir.listFiles(File::isDirectory);
        if (!deleteFolders || folders == null) {
            return;
        }
        for (File folder : folders) {
            deleteFile(folder, true, before);
            folder.delete();
        }
    }
}

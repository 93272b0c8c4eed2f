package com.rallaria.srp.screenrecord;

import com.rallaria.pandora.srp.util.PathUtil;

import java.io.File;

public class FileUtil {
    /**
     * Deletes the files under dir, at any depth. With deleteFolders, the emptied sub-folders go
     * too; dir itself stays.
     */
    public static void deleteFile(File dir, boolean deleteFolders) {
        PathUtil.deleteFile(dir);
        File[] folders = dir.listFiles();
        if (!deleteFolders || folders == null) {
            return;
        }
        for (File folder : folders) {
            deleteFile(folder, true);
            folder.delete();
        }
    }
}

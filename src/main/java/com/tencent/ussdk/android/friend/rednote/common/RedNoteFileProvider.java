package com.tencent.ussdk.android.friend.rednote.common;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;
import com.xingin.xhssharesdk.XhsShareSdkTools;
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean;

import java.io.File;
import java.util.ArrayList;

/**
 * RedNote FileProvider implementation for secure file sharing
 * Extends androidx.core.content.FileProvider to provide file URIs for sharing
 */
public class RedNoteFileProvider extends androidx.core.content.FileProvider {

    /**
     * Generate URI list for multiple file paths
     * @param filePaths Array of file path strings
     * @return ArrayList containing XhsImageResourceBean objects with URIs
     */
    public static ArrayList<XhsImageResourceBean> getImageUris(String[] filePaths) {
        // Every input path yields one entry, with Uri.EMPTY standing in for a file that failed, so
        // the list always has the same length and order as filePaths.
        ArrayList<XhsImageResourceBean> uriList = new ArrayList<>();
        for (String filePath : filePaths) {
            Uri fileUri = getFileUri(filePath);
            uriList.add(new XhsImageResourceBean(fileUri));
        }
        return uriList;
    }

    /**
     * Generate URI for a single file path
     * @param filePath Path to file
     * @return File URI or Uri.EMPTY if an error occurs
     */
    public static Uri getFileUri(String filePath) {
        File file = new File(filePath);

        if (!file.exists()) {
            IMLogger.e("File does not exist: " + filePath);
            return Uri.EMPTY;
        }

        if (T.mGlobalActivityUpToDate == null) {
            IMLogger.e("Context is null, cannot generate URI");
            return Uri.EMPTY;
        }

        try {
            // The authority must match a provider declared in the manifest; for package
            // com.example.game it is com.example.game.rednote.fileprovider.
            String authority = T.mGlobalActivityUpToDate.getPackageName() + ".rednote.fileprovider";
            Uri fileUri = androidx.core.content.FileProvider.getUriForFile(
                    T.mGlobalActivityUpToDate,
                    authority,
                    file
            );

            if (fileUri == null || fileUri.equals(Uri.EMPTY)) {
                IMLogger.e("Generated invalid URI for file: " + filePath);
                return Uri.EMPTY;
            }

            // Grant read permission to RedNote application package
            String targetPackage = XhsShareSdkTools.getXhsPackageName();
            // Granting read access up front lets the RedNote app open the content URI even when it
            // is not passed with an Intent grant flag.
            T.mGlobalActivityUpToDate.grantUriPermission(
                    targetPackage,
                    fileUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
            );

            IMLogger.d("Generated URI for file: " + filePath + " => " +
                    fileUri.toString() + " | Package: " + targetPackage);
            return fileUri;

        } catch (IllegalArgumentException e) {
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths.
            IMLogger.e("File not found: " + filePath, e);
        } catch (SecurityException e) {
            IMLogger.e("Permission denied for file: " + filePath, e);
        } catch (Exception e) {
            IMLogger.e("Unexpected error: " + e.getMessage(), e);
        }

        return Uri.EMPTY;
    }
}

/*
 * Turns local file paths into content URI strings that the Kwai apps can read, and falls back to
 * the plain path when that cannot be done. getContentUris runs each path through getFileUri and
 * keeps one entry per input, in order. On Android N and later, getFileUri asks FileProvider for a
 * URI under this app's ".kwai.fileprovider" authority and grants read access to both Kwai package
 * names.
 */
package com.tencent.ussdk.android.friend.kwai.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.tencent.ussdk.android.tools.log.IMLogger;

import java.io.File;
import java.util.ArrayList;

public class KwaiFileProvider extends FileProvider {

    private static final String KWAI_PACKAGE_NAME = "com.smile.gifmaker";
    private static final String KWAI_LITE_PACKAGE_NAME = "com.kuaishou.nebula";

    public static ArrayList<String> getContentUris(Context context, String[] files) {
        ArrayList<String> contentUris = new ArrayList<>();
        for (String filePath : files) {
            contentUris.add(getFileUri(context, filePath));
        }

        return contentUris;
    }

    public static String getFileUri(Context context, String file) {
        final File filePathObj = new File(file);

        // A missing file gives "" rather than the path, so a list built by getContentUris still
        // has one slot per input, but that slot is empty.
        if (!filePathObj.exists()) {
            IMLogger.e("file is null or not exist: " + file);
            return "";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                if (context == null) {
                    IMLogger.e("context is null, cannot get content uri");
                    return "";
                }

                // FileProvider.getUriForFile throws IllegalArgumentException when the file lies
                // outside the provider's configured paths; the catch below logs it and falls
                // through to returning the raw path.
                Uri contentUri = KwaiFileProvider.getUriForFile(context,
                        context.getPackageName() + ".kwai.fileprovider", filePathObj);

                // 授权给快手
                context.grantUriPermission(KWAI_PACKAGE_NAME, contentUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Both apps receive the grant because the caller does not know which of the two
                // will handle the share.
                context.grantUriPermission(KWAI_LITE_PACKAGE_NAME, contentUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);

                IMLogger.d("using content uri: " + contentUri.toString());
                return contentUri.toString();

            } catch (Exception e) {
                IMLogger.e("Error getting content uri: " + e.getMessage());
            }
        }

        // Reached on versions before N, or after an exception, so callers can get either a URI
        // string or a filesystem path back.
        IMLogger.d("convert content uri failed, using file path: " + file);
        return file;
    }
}

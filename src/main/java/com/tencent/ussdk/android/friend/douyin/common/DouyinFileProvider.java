/*
 * Turns local file paths into strings that Douyin can open, with a fallback at each step. It
 * prefers a content URI served by this FileProvider with read access granted to three package
 * names; it falls back to the raw path and returns an empty string for a missing file. Share media
 * and image sticker paths both pass through getFileUri.
 */
package com.tencent.ussdk.android.friend.douyin.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;

import java.io.File;
import java.util.ArrayList;

public class DouyinFileProvider extends FileProvider {
    private static final String DOUYIN_LITE_PACKAGE_NAME = "com.ss.android.ugc.aweme.lite";
    private static final String DOUYIN_LIVE_PACKAGE_NAME = "com.ss.android.ugc.live";
    private static final String DOUYIN_PACKAGE_NAME = "com.ss.android.ugc.aweme";

    /**
     * Converts the paths in input order and adds one entry per input, so the list is exactly as
     * long as the array; missing files appear as empty strings.
     */
    public static ArrayList<String> getContentUris(DouYinOpenApi api, String[] localImageUrls) {
        ArrayList<String> imagePaths = new ArrayList<>();
        for (String localImageUrl : localImageUrls) {
            imagePaths.add(getFileUri(api, localImageUrl));
        }
        return imagePaths;
    }

    /**
     * Gives a content URI only when the file exists, the API reports FileProvider support and the
     * device runs Android 7.0 (N) or later. The authority is the current activity's package name
     * plus ".douyin.fileprovider", and getUriForFile throws if no provider with that authority
     * covers the file.
     */
    public static String getFileUri(DouYinOpenApi api, String imagePath) {
        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            if (api.isShareSupportFileProvider() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    Uri contentUri = getUriForFile(T.mGlobalActivityUpToDate, T.mGlobalActivityUpToDate.getPackageName() + ".douyin.fileprovider", imageFile);
                    // Read access is granted to each of the three package names.
                    T.mGlobalActivityUpToDate.grantUriPermission(DOUYIN_PACKAGE_NAME, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    T.mGlobalActivityUpToDate.grantUriPermission(DOUYIN_LITE_PACKAGE_NAME, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    T.mGlobalActivityUpToDate.grantUriPermission(DOUYIN_LIVE_PACKAGE_NAME, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    IMLogger.d("using content uri: " + contentUri.toString());
                    return contentUri.toString();
                } catch (Exception e) {
                    IMLogger.e(e.getMessage());
                }
            }
            IMLogger.d("convert content uri failed, using file path: " + imagePath);
            return imagePath;
        }
        IMLogger.e("file is null or not exist: " + imagePath);
        return "";
    }
}

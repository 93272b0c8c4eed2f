package com.tencent.ussdk.android.friend.weibo.common;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.tencent.ussdk.android.tools.log.IMLogger;

import java.io.File;
import java.util.ArrayList;

/**
 * 微博分享专用的 FileProvider
 */
public class WeiboFileProvider extends FileProvider {

    /**
     * The result has one entry per input path, in input order, and failed paths appear as
     * Uri.EMPTY, so callers should filter or check for EMPTY rather than rely on the list size.
     */
    public static ArrayList<Uri> getImageUris(Context context, String[] paths) {
        ArrayList<Uri> uris = new ArrayList<>();

        for (String path : paths) {
            uris.add(getFileUri(context, path));
        }
        return uris;
    }

    public static Uri getFileUri(Context context, String path) {
        // 验证路径是否存在
        File file = new File(path);
        // A missing file is rejected before the context check, so a missing path with a null
        // context only logs the missing file.
        if (!file.exists()) {
            IMLogger.e("File does not exist: " + path);
            return Uri.EMPTY;
        }

        // 验证 context
        if (context == null) {
            IMLogger.e("Context is null, cannot generate URI");
            return Uri.EMPTY;
        }

        try {
            // 生成 FileProvider 的 authority，需要与 AndroidManifest 中的配置一致
            String authority = context.getPackageName() + ".weibo.fileprovider";
            
            // 使用 FileProvider 生成 content:// URI
            Uri uri = FileProvider.getUriForFile(context, authority, file);
            
            // 验证生成的 URI 有效性
            if (uri == null || uri.equals(Uri.EMPTY)) {
                IMLogger.e("Generated invalid URI for file: " + path);
                return Uri.EMPTY;
            }
            
            return uri;
        } catch (IllegalArgumentException e) {
            IMLogger.e("File not found: " + path, e);
        } catch (SecurityException e) {
            IMLogger.e("Permission denied for file: " + path, e);
        } catch (Exception e) {
            IMLogger.e("Unexpected error: " + e.getMessage(), e);
        }
        return Uri.EMPTY;
    }
}

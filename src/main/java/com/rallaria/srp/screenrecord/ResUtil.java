/*
 * Static helpers whose only shared state is appContext, which getFreeDiskSpaceMB reads and falls
 * back from when it is null. Name look-ups go through getIdentifier against the context's package,
 * which gives 0 for a missing name. The album helpers copy a file in 64 KiB chunks and always
 * report through the scan listener.
 */
package com.rallaria.srp.screenrecord;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Resource, device, storage and album helpers of the SDK. Resources are looked up by name in the
 * app package.
 */
public class ResUtil {
    private static final String TAG = "PSR ResUtil";
    public static Context appContext;

    /**
     * Returns 0 when the package has no id of that name.
     */
    public static int getViewId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // A missing string gives "" rather than an exception.
        return id == 0 ? "" : context.getString(id);
    }

    public static boolean isMiuiRom(Context context) {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The decor view's own flags when it has some, else the first non-zero flags of its children,
     * else -1.
     */
    public static int getUiVisibility(ViewGroup decor, int current) {
        // For example, with the decor at 0 and child flags 0 and 0x400, the result is 0x400; when
        // all are zero, the result is -1.
        if (current != 0) {
            return current;
        }
        for (int i = 0; i < decor.getChildCount(); i++) {
            int flags = decor.getChildAt(i).getSystemUiVisibility();
            if (flags != 0) {
                return flags;
            }
        }
        return -1;
    }

    public static SharedPreferences getPreferences(Context context) {
        // One private preferences file, shared by every caller.
        return context.getSharedPreferences("qmi.srp.setting", Context.MODE_PRIVATE);
    }

    public static boolean hasPermission(Context context, String permission) {
        // Below API 23, permissions are granted at install, so the answer is true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** A new Point of the real display size, which the caller may change. */
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        return size;
    }

    /** Free MB of the storage that recordings are written to. */
    public static long getFreeDiskSpaceMB() {
        // Prefers the app's external files directory. When that is null it uses the internal files
        // directory, or the data directory when there is no context.
        File dir = appContext == null ? null : appContext.getExternalFilesDir(null);
        if (dir == null) {
            dir = appContext == null ? Environment.getDataDirectory() : appContext.getFilesDir();
        }
        // Available bytes divided by 1,048,576, rounded down; 1,610,612,736 bytes gives 1536.
        return new StatFs(dir.getPath()).getAvailableBytes() / (1024 * 1024);
    }

    /** The DATA column of the first row, or null. */
    public static String queryFilePath(Context context, Uri uri, String selection, String[] args) {
        String column = MediaStore.MediaColumns.DATA;
        // try-with-resources closes the cursor. A null cursor or no rows gives null, and errors
        // are logged and give null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "queryFilePath: " + e.getMessage());
        }
        return null;
    }

    public static void saveVideoToAlbum(Activity activity, String src, String album, MediaScannerConnection.OnScanCompletedListener listener) {
        saveToAlbum(activity, src, album, listener, false);
    }

    public static void saveImageToAlbum(Activity activity, String src, String album, MediaScannerConnection.OnScanCompletedListener listener) {
        saveToAlbum(activity, src, album, listener, true);
    }

    /**
     * Copies src into the album: through MediaStore from API 29, else into the public folder
     * followed by a media scan. The listener gets the path and the content Uri, or null on failure.
     */
    private static void saveToAlbum(Context context, String src, String album, MediaScannerConnection.OnScanCompletedListener listener, boolean isImage) {
        File source = new File(src);
        String dirType = isImage ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;
        // An album of "Clips" gives Movies/Clips for a video; a null or empty album uses Movies
        // alone.
        String folder = album == null || album.isEmpty() ? dirType : dirType + File.separator + album;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
                // Images ending in .png get image/png, and any other image gets image/jpeg.
                values.put(MediaStore.MediaColumns.MIME_TYPE, isImage
                        ? (src.endsWith(".png") ? "image/png" : "image/jpeg") : "video/mp4");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                Uri table = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                Uri uri = context.getContentResolver().insert(table, values);
                try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                    copy(source, out);
                }
                // From API 29, no scan is run. The listener is called on this thread with the
                // source path and the inserted Uri.
                listener.onScanCompleted(src, uri);
            } else {
                File dir = new File(Environment.getExternalStorageDirectory(), folder);
                // mkdirs creates the album folder and its parents when they are missing.
                dir.mkdirs();
                File dest = new File(dir, source.getName());
                try (OutputStream out = new FileOutputStream(dest)) {
                    copy(source, out);
                }
                // The scan reports through the listener with the copied file's path.
                MediaScannerConnection.scanFile(context, new String[]{dest.getPath()}, null, listener);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "saveToAlbum: " + e.getMessage());
            // On any exception, the listener still gets called, with src and a null Uri.
            listener.onScanCompleted(src, null);
        }
    }

    private static void copy(File source, OutputStream out) throws java.io.IOException {
        try (InputStream in = new FileInputStream(source)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Scales the fixed sizes and margins of the view's children, and theirs, by sx and sy. */
    public static void scaleView(View view, float sx, float sy) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Only positive fixed sizes are scaled; MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0
            // stay as they are. The compound assignment truncates back to int: 101 × 1.5 = 151.
            if (lp.width > 0) {
                lp.width *= sx;
            }
            if (lp.height > 0) {
                lp.height *= sy;
            }
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
                // Margins are truncated toward zero; 15 × 0.5 gives 7.
                mp.setMargins((int) (mp.leftMargin * sx), (int) (mp.topMargin * sy),
                        (int) (mp.rightMargin * sx), (int) (mp.bottomMargin * sy));
            }
            child.setLayoutParams(lp);
            // Depth-first, so every descendant is scaled once, after its own parameters are set.
            scaleView(child, sx, sy);
        }
    }
}

package com.google.mediapipe.framework;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Stand-in: reads graph files from the app's assets. */
public final class AndroidAssetUtil {
    private static final String TAG = "AndroidAssetUtil";

    /** The stand-in graphs read assets through Java, so there is no native asset manager to set. */
    public static boolean initializeNativeAssetManager(Context context) {
        return context != null;
    }

    /** The asset's bytes, or null when it cannot be read. */
    public static byte[] getAssetBytes(AssetManager assets, String name) {
        try (InputStream in = assets.open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "cannot read asset " + name, e);
            return null;
        }
    }
}

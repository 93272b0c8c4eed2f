/*
 * Maps resource names to ids in the calling app's own package through Resources.getIdentifier,
 * with one helper per resource type.
 */
package com.syrotro.gcloud.msdk.popup.utils;

import android.content.Context;

/**
 * Looks resources up by name in the app's package, 0 when there is none.
 */
public class ResUtils {

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // The lookup is by name at run time, so a renamed or missing resource gives 0 rather than
        // an error.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}

// Stand-in for the TapTap SDK, which no registry serves: only the members the share SDK calls.
package com.taptap.sdk.core;

import android.content.Context;

public class TapTapSdk {
    private static TapTapSdkOptions sOptions;

    public static void init(Context context, TapTapSdkOptions options) {
        sOptions = options;
    }

    public static TapTapSdkOptions getOptions() {
        return sOptions;
    }
}

// Stand-in for the ByteDance (Douyin) open SDK, which no registry serves: only the members the share SDK calls.
package com.bytedance.sdk.open.douyin;

import android.app.Activity;

import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public class DouYinOpenApiFactory {
    private static DouYinOpenSDKConfig sConfig;

    public static void initConfig(DouYinOpenSDKConfig config) {
        sConfig = config;
    }

    /** An API that starts Douyin from the given activity, with the kept config. */
    public static DouYinOpenApi create(Activity activity) {
        return new DouYinOpenApiImpl(activity, sConfig);
    }
}

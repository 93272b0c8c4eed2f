// Stand-in for the ByteDance (Douyin) open SDK, which no registry serves: only the members the share SDK calls.
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the Douyin app with an Intent that carries the whole request as JSON (EXTRA_REQUEST), the
 * client key and the caller's package and entry activity. Douyin answers by starting that entry
 * with EXTRA_RESPONSE_TYPE, EXTRA_ERROR_CODE and EXTRA_ERROR_MSG.
 */
public class DouYinOpenApiImpl implements DouYinOpenApi {
    public static final String DOUYIN_PACKAGE = "com.ss.android.ugc.aweme";
    public static final String ACTION_SHARE = "com.ss.android.ugc.aweme.opensdk.SHARE";
    public static final String ACTION_SHARE_TO_CONTACT = "com.ss.android.ugc.aweme.opensdk.SHARE_TO_CONTACT";
    public static final String EXTRA_REQUEST = "opensdk.request";
    public static final String EXTRA_CLIENT_KEY = "opensdk.client_key";
    public static final String EXTRA_CALLER_PACKAGE = "opensdk.caller_package";
    public static final String EXTRA_CALLER_ENTRY = "opensdk.caller_entry";
    public static final String EXTRA_RESPONSE_TYPE = "opensdk.response_type";
    public static final String EXTRA_ERROR_CODE = "opensdk.error_code";
    public static final String EXTRA_ERROR_MSG = "opensdk.error_msg";
    public static final String EXTRA_STATE = "opensdk.state";
    /** The least Douyin version of each feature (this stand-in's own table). */
    static final String MIN_VERSION_CONTACTS = "11.4.0";
    static final String MIN_VERSION_PUBLISH = "14.8.0";
    static final String MIN_VERSION_FILE_PROVIDER = "13.3.0";
    static final String MIN_VERSION_CONTACTS_MICRO_APP = "17.3.0";

    private final Activity mActivity;
    private final DouYinOpenSDKConfig mConfig;

    DouYinOpenApiImpl(Activity activity, DouYinOpenSDKConfig config) {
        mActivity = activity;
        mConfig = config;
    }

    @Override
    public boolean isAppInstalled() {
        return installedVersion() != null;
    }

    @Override
    public boolean isAppSupportShareToPublish() {
        return atLeast(MIN_VERSION_PUBLISH);
    }

    @Override
    public boolean isAppSupportShareToContacts() {
        return atLeast(MIN_VERSION_CONTACTS);
    }

    @Override
    public boolean isShareSupportFileProvider() {
        return atLeast(MIN_VERSION_FILE_PROVIDER);
    }

    /** Type 3 is sending to contacts; level 5 of it is the mini app card. */
    @Override
    public boolean isSupportApi(int type, int level) {
        return type == 3 && (level < 5 ? atLeast(MIN_VERSION_CONTACTS) : level == 5 && atLeast(MIN_VERSION_CONTACTS_MICRO_APP));
    }

    @Override
    public boolean share(Share.Request request) {
        return start(ACTION_SHARE, request);
    }

    @Override
    public boolean shareToContacts(ShareToContact.Request request) {
        return start(ACTION_SHARE_TO_CONTACT, request);
    }

    @Override
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        String type = intent == null ? null : intent.getStringExtra(EXTRA_RESPONSE_TYPE);
        if (ACTION_SHARE.equals(type) || ACTION_SHARE_TO_CONTACT.equals(type)) {
            BaseResp resp = ACTION_SHARE.equals(type) ? new Share.Response() : new ShareToContact.Response();
            resp.errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, BaseResp.OK);
            resp.errorMsg = intent.getStringExtra(EXTRA_ERROR_MSG);
            handler.onResp(resp);
            return true;
        }
        if (intent != null && intent.hasExtra(EXTRA_STATE)) {
            BaseReq req = new BaseReq();
            req.mState = intent.getStringExtra(EXTRA_STATE);
            req.extras = intent.getExtras();
            handler.onReq(req);
            return true;
        }
        handler.onErrorIntent(intent);
        return false;
    }

    private boolean start(String action, BaseReq request) {
        if (mActivity == null || !isAppInstalled()) {
            return false;
        }
        try {
            Intent intent = new Intent(action).setPackage(DOUYIN_PACKAGE)
                    .putExtra(EXTRA_REQUEST, toJson(request).toString())
                    .putExtra(EXTRA_CLIENT_KEY, mConfig == null ? null : mConfig.clientKey)
                    .putExtra(EXTRA_CALLER_PACKAGE, mActivity.getPackageName())
                    .putExtra(EXTRA_CALLER_ENTRY, mActivity.getPackageName() + ".douyinapi.DouYinEntryActivity");
            mActivity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Every field of the request and of what it holds, objects named by their class. */
    private static Object toJson(Object value) throws Exception {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value == null ? JSONObject.NULL : value;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        JSONObject object = new JSONObject();
        if (value instanceof Bundle) {
            for (String key : ((Bundle) value).keySet()) {
                object.put(key, toJson(((Bundle) value).get(key)));
            }
            return object;
        }
        object.put("class", value.getClass().getSimpleName());
        for (Class<?> cls = value.getClass(); cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    object.put(field.getName(), toJson(field.get(value)));
                }
            }
        }
        return object;
    }

    private boolean atLeast(String minVersion) {
        String version = installedVersion();
        if (version == null) {
            return false;
        }
        String[] have = version.split("\\.");
        String[] need = minVersion.split("\\.");
        for (int i = 0; i < need.length; i++) {
            int part = i < have.length ? parse(have[i]) : 0;
            if (part != Integer.parseInt(need[i])) {
                return part > Integer.parseInt(need[i]);
            }
        }
        return true;
    }

    private static int parse(String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String installedVersion() {
        Context context = mConfig != null && mConfig.context != null ? mConfig.context : mActivity;
        if (context == null) {
            return null;
        }
        try {
            String name = context.getPackageManager().getPackageInfo(DOUYIN_PACKAGE, 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

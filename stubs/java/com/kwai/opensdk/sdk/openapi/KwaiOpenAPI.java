// Stand-in for the Kwai open SDK: starts the first installed Kwai app of a request's platform list with an Intent that
// carries the request, and hands the app's answer (through KwaiResponseActivity) to the listeners.
package com.kwai.opensdk.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.kwai.opensdk.sdk.model.base.BaseReq;
import com.kwai.opensdk.sdk.model.base.BaseResp;
import com.kwai.opensdk.sdk.model.base.OpenSdkConfig;
import com.kwai.opensdk.sdk.model.postshare.MultiPictureEdit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class KwaiOpenAPI implements IKwaiOpenAPI {
    public static final String ACTION_REQUEST = "com.kwai.opensdk.action.REQUEST";
    /** Answer when no Kwai app of the platform list is there to take the request. */
    public static final int ERROR_APP_NOT_AVAILABLE = -1005;
    /** The lowest Kwai app build that takes multi-picture edit requests (this stand-in's threshold). */
    public static final long MULTI_PICTURE_EDIT_MIN_VERSION_CODE = 10000;

    static final Map<String, KwaiOpenAPI> sApis = new ConcurrentHashMap<>();

    private final Context mContext;
    private final String mSessionId = UUID.randomUUID().toString();
    private final List<IKwaiAPIEventListener> mListeners = new ArrayList<>();
    private OpenSdkConfig mConfig = new OpenSdkConfig.Builder().build();

    public KwaiOpenAPI(Context context) {
        mContext = context.getApplicationContext();
        sApis.put(mSessionId, this);
    }

    @Override
    public String getOpenAPISessionId() {
        return mSessionId;
    }

    @Override
    public void setOpenSdkConfig(OpenSdkConfig config) {
        mConfig = config;
    }

    @Override
    public void addKwaiAPIEventListerer(IKwaiAPIEventListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void sendReq(BaseReq req, Activity activity) {
        String pkg = installedPackage(req.getPlatformArray());
        if (pkg == null) {
            dispatch(new BaseResp(ERROR_APP_NOT_AVAILABLE, "no Kwai app installed", req.transaction));
            return;
        }
        Bundle extras = new Bundle();
        req.toBundle(extras);
        extras.putString("kwai_caller_package", mContext.getPackageName());
        extras.putString("kwai_caller_entry", KwaiResponseActivity.class.getName());
        Intent intent = new Intent(ACTION_REQUEST).setPackage(pkg).putExtras(extras);
        Context from = activity != null ? activity : mContext;
        if (mConfig.newTaskFlag || activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (mConfig.clearTaskFlag) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        try {
            from.startActivity(intent);
        } catch (RuntimeException e) {
            dispatch(new BaseResp(ERROR_APP_NOT_AVAILABLE, "Kwai app did not take the request: " + e, req.transaction));
        }
    }

    @Override
    public boolean isAppSupportEditMultiPicture(Activity activity, MultiPictureEdit.Req req) {
        PackageInfo info = packageInfo(installedPackage(req.getPlatformArray()));
        return info != null && info.getLongVersionCode() >= MULTI_PICTURE_EDIT_MIN_VERSION_CODE;
    }

    void dispatch(BaseResp resp) {
        for (IKwaiAPIEventListener listener : new ArrayList<>(mListeners)) {
            listener.onRespResult(resp);
        }
    }

    private String installedPackage(String[] platforms) {
        if (platforms == null) {
            return null;
        }
        for (String platform : platforms) {
            String pkg = "kwai_app".equals(platform) ? "com.smile.gifmaker"
                    : "nebula_app".equals(platform) ? "com.kuaishou.nebula" : null;
            if (packageInfo(pkg) != null) {
                return pkg;
            }
        }
        return null;
    }

    private PackageInfo packageInfo(String pkg) {
        try {
            return pkg == null ? null : mContext.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

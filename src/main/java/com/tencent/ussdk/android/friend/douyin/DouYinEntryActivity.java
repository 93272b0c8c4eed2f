/*
 * Receives the replies that the Douyin app returns through the Douyin open SDK and passes them to
 * the callers waiting on them. The static initDouyin builds the shared DouYinOpenApi once, from
 * the client key in the application's metadata, and other classes read it through the public
 * static field. Callers register IApiEventHandler objects in the static mDouyinMessagesQueue under
 * a callback key before they start a request. When this activity is launched with the reply
 * intent, it hands that intent to the SDK, which calls back onReq, onResp or onErrorIntent, and
 * each of these then finishes the activity.
 */
package com.tencent.ussdk.android.friend.douyin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig;
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.tencent.ussdk.android.tools.MetaDataUtils;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;

public class DouYinEntryActivity extends Activity implements IApiEventHandler {

    /**
     * These are keys into mDouyinMessagesQueue. A SparseArray holds one handler per key, so a
     * second put with the same key replaces the handler already stored there.
     */
    public static final int DOUYIN_SHARE_CALLBACK = 1;
    public static final int DOUYIN_SEND_CALLBACK = 2;

    /**
     * This is a static registry that lives for the whole process, not for one activity instance;
     * senders write to it and this activity reads from it.
     */
    public static SparseArray<IApiEventHandler> mDouyinMessagesQueue = new SparseArray<IApiEventHandler>();
    public static DouYinOpenApi mDouyinApi;
    private static Context mContext = null;

    /**
     * Synchronized, so two concurrent first calls cannot both build the API. Once mDouyinApi is
     * set, later calls return at once whatever context they pass. A null context or an empty key
     * leaves mDouyinApi null, so a later call tries again.
     */
    public static synchronized void initDouyin(Context c) {
        if (c == null) {
            IMLogger.e("Must execute MSDKPlatform.initialize() first !!!");
            return;
        }

        if (mDouyinApi != null) {
            return;
        }

        mContext = c;
        IMLogger.d("initial Douyin start");
        String clientKey = MetaDataUtils.readFromApplication(mContext, "USSDK.DouyinAppId", "");
        if (T.ckIsEmpty(clientKey)) {
            IMLogger.e("Douyin clientKey is empty, did you forget to config?");
            return;
        }

        DouYinOpenApiFactory.initConfig(
                new DouYinOpenSDKConfig.Builder()
                        .context(mContext)
                        .clientKey(clientKey)
                        .build()
        );
        mDouyinApi = DouYinOpenApiFactory.create(T.mGlobalActivityUpToDate);
        IMLogger.d("initial Douyin success");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the API if Douyin starts this activity before anything else has initialised it,
        // using the activity itself as the context.
        initDouyin(this);

        // Without an API the reply intent cannot be parsed, so the activity closes without
        // delivering anything to the handlers.
        if (mDouyinApi == null) {
            IMLogger.e("mDouyinApi is null, create failed");
            this.finish();
            return;
        }
        mDouyinApi.handleIntent(this.getIntent(), this);
    }

    @Override
    public void onReq(BaseReq req) {
        IMLogger.d("onReq: " + req.toString());
        for (int i = 0; i < mDouyinMessagesQueue.size(); i++) {
            IApiEventHandler handler = mDouyinMessagesQueue.valueAt(i);
            if (handler != null) {
                handler.onReq(req);
            }
        }
        this.finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        IMLogger.d("onResp: " + resp.toString());
        // Handlers delete themselves from the shared array while they handle a response, so the
        // loop walks a copy to keep its indices and size stable.
        SparseArray<IApiEventHandler> handlers = mDouyinMessagesQueue.clone();
        for (int i = 0; i < handlers.size(); i++) {
            IApiEventHandler handler = handlers.valueAt(i);
            if (handler != null) {
                handler.onResp(resp);
            }
        }
        // The activity exists only to receive this callback, so it closes once every handler has
        // run.
        this.finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        IMLogger.d("onNewIntent");
        // Replacing the stored intent makes later getIntent calls return the newest reply rather
        // than the one that first launched the activity.
        setIntent(intent);
        mDouyinApi.handleIntent(intent, this);
    }

    @Override
    protected void onDestroy() {
        IMLogger.d("onDestroy");
        super.onDestroy();
    }

    @Override
    public void onErrorIntent(Intent intent) {
        IMLogger.d("onErrorIntent: " + intent.toString());
        // No registered handler is told about an intent the SDK cannot handle; the activity just
        // closes.
        this.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        IMLogger.d("onConfigurationChanged");
    }

}

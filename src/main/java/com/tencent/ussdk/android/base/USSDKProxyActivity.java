package com.tencent.ussdk.android.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * A see-through Activity of the SDK's own, for a channel whose SDK must run inside an Activity and answers through
 * onActivityResult. registerLifeCycle keeps the callback and starts the Activity; the Activity hands its creation and
 * its results to the callback, and finishes once the callback says it is done.
 */
public class USSDKProxyActivity extends Activity {
    private static LifeCycleCallback sCallback;

    public static void registerLifeCycle(Context context, LifeCycleCallback callback) {
        sCallback = callback;
        Intent intent = new Intent(context, USSDKProxyActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sCallback != null) {
            sCallback.onActivityCreate(savedInstanceState, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (sCallback != null && sCallback.onActivityResult(requestCode, resultCode, data)) {
            sCallback = null;
            finish();
        }
    }

    public static abstract class LifeCycleCallback {
        protected void onActivityCreate(Bundle savedInstanceState, Activity activity) {
        }

        protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return false;
        }
    }
}

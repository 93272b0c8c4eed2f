/*
 * Passes each response from the Kwai open SDK to the listeners stored in the static
 * mKwaiMessageQueue, which all instances share. The SDK calls onRespResult on this handler, and
 * each non-null listener in the queue gets the same BaseResp.
 */
package com.tencent.ussdk.android.friend.kwai;

import android.util.SparseArray;

import com.kwai.opensdk.sdk.model.base.BaseResp;
import com.kwai.opensdk.sdk.openapi.IKwaiAPIEventListener;
import com.tencent.ussdk.android.tools.log.IMLogger;

public class KwaiApiEventHandler implements IKwaiAPIEventListener {

    static public final int KWAI_SHARE_CALLBACK = 1;

    static public SparseArray<IKwaiAPIEventListener> mKwaiMessageQueue = new SparseArray<IKwaiAPIEventListener>();

    public KwaiApiEventHandler() {

    }

    @Override
    public void onRespResult(BaseResp resp) {
        IMLogger.d("onResp: " + resp.toString());

        // The loop walks a clone, so listeners added to or removed from the shared queue during a
        // callback do not shift the indices being read.
        SparseArray<IKwaiAPIEventListener> messageQueue = mKwaiMessageQueue.clone();
        IKwaiAPIEventListener listener = null;
        for (int i = 0; i < messageQueue.size(); i++) {
            listener = messageQueue.valueAt(i);
            if (listener != null) {
                listener.onRespResult(resp);
            }
        }
    }
}

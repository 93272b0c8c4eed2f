/*
 * Receives every share result from the RedNote SDK and passes it on to the per-request callbacks
 * stored in a static map keyed by request kind. RedNoteFriend stores a callback before each share,
 * and each callback removes itself after answering its listener.
 */
package com.tencent.ussdk.android.friend.rednote;

import android.util.SparseArray;

import com.tencent.ussdk.android.tools.log.IMLogger;
import com.xingin.xhssharesdk.callback.XhsShareCallback;

public class RedNoteShareCallbackHandler implements XhsShareCallback {
    public static final int RED_NOTE_SHARE_CALLBACK = 1;
    public static final int RED_NOTE_SEND_CALLBACK = 1 << 1;

    /**
     * Public and static so RedNoteFriend can add and remove entries; shared by all instances and
     * keyed by the constants above.
     */
    public static SparseArray<XhsShareCallback> mRedNoteMessageQueue = new SparseArray<XhsShareCallback>();

    @Override
    public void onSuccess(String sessionId) {
        IMLogger.d("onSuccess: " + sessionId);

        // A copy is iterated because the callbacks remove themselves from the live map while this
        // loop runs.
        SparseArray<XhsShareCallback> rednoteMsgSet = mRedNoteMessageQueue.clone();

        // Every stored callback is given the same result, whatever its key.
        for (int i = 0; i < rednoteMsgSet.size(); i++) {
            XhsShareCallback callback = rednoteMsgSet.valueAt(i);
            if (callback != null) {
                callback.onSuccess(sessionId);
            }
        }
    }

    @Override
    public void onError(String sessionId, int errorCode, String errorMsg, Throwable e) {
        IMLogger.e("onError, sessionId: " + sessionId + ", errorCode: " + errorCode + ", errorMsg: " + errorMsg);

        SparseArray<XhsShareCallback> rednoteMsgSet = mRedNoteMessageQueue.clone();

        for (int i = 0; i < rednoteMsgSet.size(); i++) {
            XhsShareCallback callback = rednoteMsgSet.valueAt(i);
            if (callback != null) {
                callback.onError(sessionId, errorCode, errorMsg, e);
            }
        }
    }

    @Override
    public void onError2(String sessionId, int newErrorCode, int oldErrorCode, String errorMsg, Throwable e) {
        IMLogger.e("onError2, sessionId: " + sessionId + ", newErrorCode: " + newErrorCode + ", oldErrorCode: " + oldErrorCode + ", errorMsg: " + errorMsg);

        SparseArray<XhsShareCallback> rednoteMsgSet = mRedNoteMessageQueue.clone();

        for (int i = 0; i < rednoteMsgSet.size(); i++) {
            XhsShareCallback callback = rednoteMsgSet.valueAt(i);
            if (callback != null) {
                callback.onError2(sessionId, newErrorCode, oldErrorCode, errorMsg, e);
            }
        }
    }
}

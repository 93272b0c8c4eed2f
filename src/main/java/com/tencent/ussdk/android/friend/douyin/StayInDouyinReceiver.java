/*
 * Relays stay-in broadcasts from Douyin to handlers held in a process-wide static SparseArray,
 * which DouyinShare fills before it sends a share.
 */
package com.tencent.ussdk.android.friend.douyin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

/**
 * Forwards the stay-in broadcasts: the share action to the share handler (key 1), the send action
 * to the send handler (key 2), both with code 1; any other action is ignored.
 */
public class StayInDouyinReceiver extends BroadcastReceiver {
    private static final String DOUYIN_RECEIVER_IM_ACTION = "com.aweme.opensdk.action.stay.in.dy.im";
    public static final int DOUYIN_RECEIVER_SEND_CALLBACK = 2;
    private static final String DOUYIN_RECEIVER_SHARE_ACTION = "com.aweme.opensdk.action.stay.in.dy";
    public static final int DOUYIN_RECEIVER_SHARE_CALLBACK = 1;
    /**
     * Each key holds at most one handler, and put replaces any earlier one; handlers remove
     * themselves after they report.
     */
    public static SparseArray<IStayInDouyinHandler> mDouyinReceiverMessagesQueue;

    static {
        mDouyinReceiverMessagesQueue = new SparseArray<>();
    }

    public void onReceive(Context context, Intent intent) {
        // Iterates over a copy because a handler deletes its own key from the live array while it
        // is being called.
        SparseArray<IStayInDouyinHandler> queue = mDouyinReceiverMessagesQueue.clone();
        for (int i = 0; i < queue.size(); i++) {
            IStayInDouyinHandler item = queue.valueAt(i);
            if (item != null && intent != null) {
                // Both the action and the key must match, so a share broadcast never reaches the
                // send handler and the reverse also holds.
                if (DOUYIN_RECEIVER_SHARE_ACTION.equals(intent.getAction()) && queue.keyAt(i) == DOUYIN_RECEIVER_SHARE_CALLBACK) {
                    item.onReceiverResult(1, "share success and stay in douyin");
                } else if (DOUYIN_RECEIVER_IM_ACTION.equals(intent.getAction()) && queue.keyAt(i) == DOUYIN_RECEIVER_SEND_CALLBACK) {
                    item.onReceiverResult(1, "send success and stay in douyin");
                }
            }
        }
    }
}

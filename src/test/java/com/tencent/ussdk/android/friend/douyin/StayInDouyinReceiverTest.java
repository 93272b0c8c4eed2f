/*
 * Checks that the stay-in broadcast receiver hands each of two broadcast actions to the handler
 * stored under its own key in the static handler map. It also checks that other actions are
 * ignored and that dispatch goes on after a handler removes itself during its own call.
 */
package com.tencent.ussdk.android.friend.douyin;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StayInDouyinReceiverTest {
    @After
    public void clearQueue() {
        // The handler map is static, so entries left by one test would otherwise answer broadcasts
        // in the next.
        StayInDouyinReceiver.mDouyinReceiverMessagesQueue.clear();
    }

    @Test
    public void handsEachStayInBroadcastToItsOwnWaitingHandlerEvenWhenTheyLeave() {
        List<String> seen = new ArrayList<>();
        StayInDouyinReceiver.mDouyinReceiverMessagesQueue.put(StayInDouyinReceiver.DOUYIN_RECEIVER_SHARE_CALLBACK, (code, msg) -> {
            seen.add("share " + code + " " + msg);
            // Removing its own entry while it is being called checks that the receiver copes with
            // the map changing under it; the later send broadcast must still reach its handler.
            StayInDouyinReceiver.mDouyinReceiverMessagesQueue.remove(StayInDouyinReceiver.DOUYIN_RECEIVER_SHARE_CALLBACK);
        });
        StayInDouyinReceiver.mDouyinReceiverMessagesQueue.put(StayInDouyinReceiver.DOUYIN_RECEIVER_SEND_CALLBACK, (code, msg) -> seen.add("send " + code + " " + msg));
        StayInDouyinReceiver receiver = new StayInDouyinReceiver();

        receiver.onReceive(null, new Intent("com.aweme.opensdk.action.stay.in.dy"));
        // An unknown action adds nothing to seen, so the expected list holds only the share and
        // send entries.
        receiver.onReceive(null, new Intent("some.other.action"));
        receiver.onReceive(null, new Intent("com.aweme.opensdk.action.stay.in.dy.im"));

        assertEquals(List.of("share 1 share success and stay in douyin", "send 1 send success and stay in douyin"), seen);
    }
}

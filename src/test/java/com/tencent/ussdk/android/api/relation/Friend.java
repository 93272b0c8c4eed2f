package com.tencent.ussdk.android.api.relation;

import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;

/**
 * A game script. InnerStat names a report after the frame that holds the facade's share or
 * sendMessage on Android; a desktop JVM lacks one frame there, so the script's own class and
 * methods carry those names.
 */
class Friend {
    static void share(String channel, USSDKFriendReqInfo info, USSDKResultListener<USSDKResult> listener) {
        USSDKFriend.share(channel, info, listener);
    }

    static void sendMessage(String channel, USSDKFriendReqInfo info, USSDKResultListener<USSDKResult> listener) {
        USSDKFriend.sendMessage(channel, info, listener);
    }
}

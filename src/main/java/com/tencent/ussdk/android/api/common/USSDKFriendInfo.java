package com.tencent.ussdk.android.api.common;

/**
 * One entry of the in-game friend list, built by name from each item of the list's JSON.
 */
public class USSDKFriendInfo {
}

/*
 * Callback that receives the code and message forwarded by StayInDouyinReceiver.
 */
package com.tencent.ussdk.android.friend.douyin;

public interface IStayInDouyinHandler {
    void onReceiverResult(int code, String message);
}

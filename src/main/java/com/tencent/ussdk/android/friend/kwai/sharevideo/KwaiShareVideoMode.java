package com.tencent.ussdk.android.friend.kwai.sharevideo;

import com.tencent.ussdk.android.api.USSDKResultListener;

/**
 * 利用模式模式分发
 *
 */
public interface KwaiShareVideoMode
{
    /**
     * 模式模式里面的核心方法,执行分享逻辑,并且返回分享结果
     * @param paths 分享的数据
     * @param listener 分享结果的回调
     */
    void sendRequest(String[] paths,
                     String extraParams,
                     USSDKResultListener listener);
}

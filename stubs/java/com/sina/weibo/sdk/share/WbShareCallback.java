// Stand-in for the Weibo SDK: the outcome of a share, read by IWBAPI.doResultIntent.
package com.sina.weibo.sdk.share;

import com.sina.weibo.sdk.common.UiError;

public interface WbShareCallback {
    void onComplete();

    void onError(UiError error);

    void onCancel();
}

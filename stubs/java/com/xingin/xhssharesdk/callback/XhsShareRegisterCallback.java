// Stand-in for the XHS share SDK: the answer to XhsShareSdk.registerApp.
package com.xingin.xhssharesdk.callback;

public interface XhsShareRegisterCallback {
    void onSuccess();

    void onError(int errorCode, String errorMessage, Exception exception);
}

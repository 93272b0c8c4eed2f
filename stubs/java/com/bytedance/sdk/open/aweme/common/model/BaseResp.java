// Stand-in for the ByteDance (Douyin) open SDK, which no registry serves: only the members the share SDK calls.
package com.bytedance.sdk.open.aweme.common.model;

/** Douyin's answer: 0 is success, -2 is a cancel by the user, any other code an error. */
public class BaseResp {
    public static final int OK = 0;
    public static final int CANCEL = -2;

    public int errorCode;
    public String errorMsg;

    public boolean isSuccess() {
        return errorCode == OK;
    }

    public boolean isCancel() {
        return errorCode == CANCEL;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{errorCode=" + errorCode + ", errorMsg='" + errorMsg + "'}";
    }
}

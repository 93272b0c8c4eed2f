// Stand-in for the Kwai open SDK: the answer of the Kwai app to a request.
package com.kwai.opensdk.sdk.model.base;

import android.os.Bundle;

public class BaseResp {
    public int errorCode;
    public String errorMsg;
    public String transaction;

    public BaseResp(int errorCode, String errorMsg, String transaction) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.transaction = transaction;
    }

    /** Reads the answer that the Kwai app sent back. */
    public BaseResp(Bundle bundle) {
        this(bundle.getInt("kwai_error_code", -1), bundle.getString("kwai_error_msg"), bundle.getString("kwai_transaction"));
    }

    @Override
    public String toString() {
        return "BaseResp{errorCode=" + errorCode + ", errorMsg=" + errorMsg + ", transaction=" + transaction + "}";
    }
}

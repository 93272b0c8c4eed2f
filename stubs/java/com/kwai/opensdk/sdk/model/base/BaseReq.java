// Stand-in for the Kwai open SDK: the common part of every request. Each request writes what it holds into the Intent
// that KwaiOpenAPI sends to the Kwai app.
package com.kwai.opensdk.sdk.model.base;

import android.os.Bundle;
import android.text.TextUtils;

public abstract class BaseReq {
    public String sessionId;
    public String transaction;
    private String[] platformArray;

    public void setPlatformArray(String[] platforms) {
        platformArray = platforms;
    }

    public String[] getPlatformArray() {
        return platformArray;
    }

    public boolean checkArgs() {
        return !TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(transaction);
    }

    public void toBundle(Bundle bundle) {
        // Every request is the nested Req of a class named after its command, e.g. ShareMessage.Req.
        bundle.putString("kwai_command", getClass().getEnclosingClass().getSimpleName());
        bundle.putString("kwai_session_id", sessionId);
        bundle.putString("kwai_transaction", transaction);
    }
}

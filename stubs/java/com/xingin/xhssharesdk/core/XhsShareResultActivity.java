// Stand-in for the XHS share SDK: the Activity that the XHS app starts with its answer. It hands the answer to the
// share callback, and finishes.
package com.xingin.xhssharesdk.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class XhsShareResultActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent answer = getIntent();
        String sessionId = answer.getStringExtra("xhs_session_id");
        int errorCode = answer.getIntExtra("xhs_error_code", XhsShareSdk.ERROR_NO_ANSWER);
        String errorMessage = answer.getStringExtra("xhs_error_msg");
        XhsShareSdk.log("share " + sessionId + " answered " + errorCode);
        if (errorCode == 0) {
            if (XhsShareSdk.sShareCallback != null) {
                XhsShareSdk.sShareCallback.onSuccess(sessionId);
            }
        } else if (answer.hasExtra("xhs_old_error_code")) {
            if (XhsShareSdk.sShareCallback != null) {
                XhsShareSdk.sShareCallback.onError2(sessionId, errorCode, answer.getIntExtra("xhs_old_error_code", 0), errorMessage, null);
            }
        } else {
            XhsShareSdk.answerError(sessionId, errorCode, errorMessage);
        }
        XhsShareSdk.shareComplete();
        finish();
    }
}

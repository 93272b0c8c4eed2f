// Stand-in for the Kwai open SDK: a message to a chat that the user picks in the Kwai app.
package com.kwai.opensdk.sdk.model.socialshare;

import android.os.Bundle;

import com.kwai.opensdk.sdk.model.base.BaseReq;

public class ShareMessage {
    public static class Req extends BaseReq {
        public KwaiMediaMessage message;

        @Override
        public boolean checkArgs() {
            return super.checkArgs() && message != null && message.checkArgs();
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            message.toBundle(bundle);
        }
    }
}

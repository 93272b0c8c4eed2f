// Stand-in for the Kwai open SDK: a message from one user to another, both named by their open ids.
package com.kwai.opensdk.sdk.model.socialshare;

import android.os.Bundle;
import android.text.TextUtils;

public class ShareMessageToBuddy {
    public static class Req extends ShareMessage.Req {
        public String openId;
        public String targetOpenId;

        @Override
        public boolean checkArgs() {
            return super.checkArgs() && !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(targetOpenId);
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("kwai_open_id", openId);
            bundle.putString("kwai_target_open_id", targetOpenId);
        }
    }
}

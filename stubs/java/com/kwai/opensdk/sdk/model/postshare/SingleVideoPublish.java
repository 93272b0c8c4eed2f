// Stand-in for the Kwai open SDK: the SingleVideoPublish post request, with an optional cover.
package com.kwai.opensdk.sdk.model.postshare;

import android.os.Bundle;

public class SingleVideoPublish {
    public static class Req extends PostShareReq {
        public String mCover;

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("kwai_cover", mCover);
        }
    }
}

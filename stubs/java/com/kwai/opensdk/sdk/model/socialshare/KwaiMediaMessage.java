// Stand-in for the Kwai open SDK: the message of a chat share.
package com.kwai.opensdk.sdk.model.socialshare;

import android.os.Bundle;
import android.text.TextUtils;

public class KwaiMediaMessage {
    public Object mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    boolean checkArgs() {
        return mediaObject instanceof KwaiWebpageObject && !TextUtils.isEmpty(((KwaiWebpageObject) mediaObject).webpageUrl);
    }

    void toBundle(Bundle bundle) {
        bundle.putString("kwai_message_webpage_url", ((KwaiWebpageObject) mediaObject).webpageUrl);
        bundle.putString("kwai_message_title", title);
        bundle.putString("kwai_message_description", description);
        bundle.putByteArray("kwai_message_thumb_data", thumbData);
    }
}

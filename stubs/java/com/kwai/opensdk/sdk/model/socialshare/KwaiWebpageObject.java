// Stand-in for the Kwai open SDK: a web page to send as a message.
package com.kwai.opensdk.sdk.model.socialshare;

public class KwaiWebpageObject {
    public String webpageUrl;
}

// Stand-in for the Kwai open SDK: the SingleVideoClip post request.
package com.kwai.opensdk.sdk.model.postshare;

public class SingleVideoClip {
    public static class Req extends PostShareReq {
    }
}

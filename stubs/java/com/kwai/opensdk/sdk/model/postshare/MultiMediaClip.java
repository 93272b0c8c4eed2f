// Stand-in for the Kwai open SDK: the MultiMediaClip post request.
package com.kwai.opensdk.sdk.model.postshare;

public class MultiMediaClip {
    public static class Req extends PostShareReq {
    }
}

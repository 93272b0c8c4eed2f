// Stand-in for the Kwai open SDK: the SingleVideoEdit post request.
package com.kwai.opensdk.sdk.model.postshare;

public class SingleVideoEdit {
    public static class Req extends PostShareReq {
    }
}

// Stand-in for the Kwai open SDK: the SinglePictureEdit post request.
package com.kwai.opensdk.sdk.model.postshare;

public class SinglePictureEdit {
    public static class Req extends PostShareReq {
    }
}

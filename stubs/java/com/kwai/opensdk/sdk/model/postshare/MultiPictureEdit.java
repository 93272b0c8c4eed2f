// Stand-in for the Kwai open SDK: the MultiPictureEdit post request.
package com.kwai.opensdk.sdk.model.postshare;

public class MultiPictureEdit {
    public static class Req extends PostShareReq {
    }
}

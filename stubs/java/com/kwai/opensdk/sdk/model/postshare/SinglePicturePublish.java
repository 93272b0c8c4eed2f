// Stand-in for the Kwai open SDK: the SinglePicturePublish post request.
package com.kwai.opensdk.sdk.model.postshare;

public class SinglePicturePublish {
    public static class Req extends PostShareReq {
    }
}

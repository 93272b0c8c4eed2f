// Stand-in for the Kwai open SDK: the media of a post (content URIs or paths).
package com.kwai.opensdk.sdk.model.postshare;

import java.util.ArrayList;

public class PostShareMediaInfo {
    public ArrayList<String> mMultiMediaAssets;
    public boolean mDisableFallback;
}

// Stand-in for the ByteDance (Douyin) open SDK, which no registry serves: only the members the share SDK calls.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

/** Images as content URIs or paths. */
public class ImageObject implements IMediaObject {
    public ArrayList<String> mImagePaths;

    public ImageObject() {
    }

    public ImageObject(ArrayList<String> imagePaths) {
        mImagePaths = imagePaths;
    }
}

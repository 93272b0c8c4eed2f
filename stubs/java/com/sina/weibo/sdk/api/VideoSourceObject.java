// Stand-in for the Weibo SDK: the video of a post, as a content URI.
package com.sina.weibo.sdk.api;

import android.net.Uri;

public class VideoSourceObject {
    public Uri videoPath;
}

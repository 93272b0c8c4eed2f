// Stand-in for the ByteDance (Douyin) open SDK, which no registry serves: only the members the share SDK calls.
package com.bytedance.sdk.open.aweme.base;

public class MediaContent {
    public IMediaObject mMediaObject;
}

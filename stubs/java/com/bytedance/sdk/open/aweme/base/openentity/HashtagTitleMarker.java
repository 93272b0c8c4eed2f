// Stand-in for the ByteDance (Douyin) open SDK, which no registry serves: only the members the share SDK calls.
package com.bytedance.sdk.open.aweme.base.openentity;

/** A hashtag starting at index start of the title. */
public class HashtagTitleMarker {
    public String name;
    public int start;
}

// Stand-in for the ByteDance (Douyin) open SDK, which no registry serves: only the members the share SDK calls.
package com.bytedance.sdk.open.aweme.base;

import com.bytedance.sdk.open.aweme.base.openentity.HashtagTitleMarker;

import java.util.ArrayList;

/** The title and the hashtags marked in it. */
public class TitleObject {
    public String title;
    public ArrayList<HashtagTitleMarker> markers = new ArrayList<>();

    public void addMarker(HashtagTitleMarker marker) {
        markers.add(marker);
    }
}

// Stand-in for the ByteDance (Douyin) open SDK, which no registry serves: only the members the share SDK calls.
package com.bytedance.sdk.open.aweme.base.openentity;

public class HashtagSticker extends Sticker {
    public String name;
}

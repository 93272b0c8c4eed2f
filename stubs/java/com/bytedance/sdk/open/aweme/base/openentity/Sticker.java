// Stand-in for the ByteDance (Douyin) open SDK, which no registry serves: only the members the share SDK calls.
package com.bytedance.sdk.open.aweme.base.openentity;

/** A sticker placed on the edit page. */
public class Sticker {
    public float offsetX;
    public float offsetY;
}

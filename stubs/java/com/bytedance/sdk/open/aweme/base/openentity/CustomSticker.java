// Stand-in for the ByteDance (Douyin) open SDK, which no registry serves: only the members the share SDK calls.
package com.bytedance.sdk.open.aweme.base.openentity;

/** An image sticker, shown from startTime to endTime. */
public class CustomSticker extends Sticker {
    public String path;
    public int startTime;
    public int endTime;
    public float rotate;
    public float scale;
    public float normalizedSizeX;
    public float normalizedSizeY;
}

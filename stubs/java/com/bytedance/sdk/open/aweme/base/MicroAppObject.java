// Stand-in for the ByteDance (Douyin) open SDK, which no registry serves: only the members the share SDK calls.
package com.bytedance.sdk.open.aweme.base;

/** A mini app card. */
public class MicroAppObject implements IMediaObject {
    public String appId;
    public String title;
    public String path;
    public String query;
    public String imageId;
}

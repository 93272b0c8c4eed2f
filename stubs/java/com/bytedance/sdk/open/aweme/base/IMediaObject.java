// Stand-in for the ByteDance (Douyin) open SDK, which no registry serves: only the members the share SDK calls.
package com.bytedance.sdk.open.aweme.base;

/** The media of a request: images, a video or a mini app. */
public interface IMediaObject {
}

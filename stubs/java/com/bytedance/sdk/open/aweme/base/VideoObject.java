// Stand-in for the ByteDance (Douyin) open SDK, which no registry serves: only the members the share SDK calls.
package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

/** Videos as content URIs or paths. */
public class VideoObject implements IMediaObject {
    public ArrayList<String> mVideoPaths;
}

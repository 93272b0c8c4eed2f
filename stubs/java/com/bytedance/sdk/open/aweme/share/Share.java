// Stand-in for the ByteDance (Douyin) open SDK, which no registry serves: only the members the share SDK calls.
package com.bytedance.sdk.open.aweme.share;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.base.MicroAppInfo;
import com.bytedance.sdk.open.aweme.base.ShareParam;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;

import java.util.ArrayList;

/** A share of images or a video to Douyin's edit or publish page. */
public class Share {

    public static class Request extends BaseReq {
        public boolean newShare;
        public MediaContent mMediaContent;
        public MicroAppInfo mMicroAppInfo;
        public ArrayList<String> mHashTagList;
        public ShareParam shareParam;
        public boolean shareToPublish;
    }

    public static class Response extends BaseResp {
    }
}

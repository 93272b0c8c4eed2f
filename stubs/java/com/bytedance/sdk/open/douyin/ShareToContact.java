// Stand-in for the ByteDance (Douyin) open SDK, which no registry serves: only the members the share SDK calls.
package com.bytedance.sdk.open.douyin;

import com.bytedance.sdk.open.aweme.base.MediaContent;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.douyin.model.ContactHtmlObject;

/** A link, images or a mini app sent to a Douyin contact. */
public class ShareToContact {

    public static class Request extends BaseReq {
        public ContactHtmlObject htmlObject;
        public MediaContent mMediaContent;
    }

    public static class Response extends BaseResp {
    }
}

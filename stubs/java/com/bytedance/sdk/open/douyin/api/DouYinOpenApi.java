// Stand-in for the ByteDance (Douyin) open SDK, which no registry serves: only the members the share SDK calls.
package com.bytedance.sdk.open.douyin.api;

import android.content.Intent;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.ShareToContact;

/** Hands requests to the Douyin app and reads its answers. */
public interface DouYinOpenApi {
    boolean isAppInstalled();

    boolean isAppSupportShareToPublish();

    boolean isAppSupportShareToContacts();

    boolean isShareSupportFileProvider();

    boolean isSupportApi(int type, int level);

    boolean share(Share.Request request);

    boolean shareToContacts(ShareToContact.Request request);

    boolean handleIntent(Intent intent, IApiEventHandler handler);
}

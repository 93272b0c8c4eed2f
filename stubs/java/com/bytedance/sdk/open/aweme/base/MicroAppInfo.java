// Stand-in for the ByteDance (Douyin) open SDK, which no registry serves: only the members the share SDK calls.
package com.bytedance.sdk.open.aweme.base;

/** A mini app anchored to a share. */
public class MicroAppInfo {
    private String appId;
    private String appTitle;
    private String description;
    private String appUrl;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }
}

// Stand-in for the Weibo SDK: the answer to IWBAPI.registerApp.
package com.sina.weibo.sdk.openapi;

public interface SdkListener {
    void onInitSuccess();

    void onInitFailure(Exception e);
}

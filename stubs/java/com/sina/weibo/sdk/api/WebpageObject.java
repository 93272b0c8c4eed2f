// Stand-in for the Weibo SDK: a link card.
package com.sina.weibo.sdk.api;

public class WebpageObject {
    public String title;
    public String description;
    public String actionUrl;
    public byte[] thumbData;
}

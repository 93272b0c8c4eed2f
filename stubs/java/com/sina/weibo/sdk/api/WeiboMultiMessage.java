// Stand-in for the Weibo SDK: everything that one post holds.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public WebpageObject mediaObject;
    public MultiImageObject multiImageObject;
    public VideoSourceObject videoSourceObject;
    public SuperGroupObject superGroupObject;
}

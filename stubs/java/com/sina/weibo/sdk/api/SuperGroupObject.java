// Stand-in for the Weibo SDK: the super group (and its section) that a post goes to.
package com.sina.weibo.sdk.api;

public class SuperGroupObject {
    public String sgName;
    public String secName;
    public String sgExtParam;
}

/*
 * Holds the parameters of a friend share request: a message type from the constants below, scene
 * and template ids, the target user, and the text, link, media and extra JSON fields, with
 * toString for logging. Each dialog type is its silent counterpart plus one, e.g.
 * TYPE_SILENT_MINIAPP 6 and TYPE_DIALOG_MINIAPP 7, so silent types are even and dialog types odd.
 */
package com.tencent.ussdk.android.api.relation;

/**
 * 请求分享记录信息
 *
 */
public class USSDKFriendReqInfo {

    /**
     * 静默文本
     */
    public static final int TYPE_SILENT_TEXT = 0;

    /**
     * 静默链接
     */
    public static final int TYPE_SILENT_LINK = 2;

    /**
     * 静默图片
     */
    public static final int TYPE_SILENT_PICTURE = 4;

    /**
     * 静默小游戏分享
     */
    public static final int TYPE_SILENT_MINIAPP = 6;

    /**
     * 静默视频
     */
    public static final int TYPE_SILENT_VIDEO = 8;

    /**
     * 带弹框文本
     */
    public static final int TYPE_DIALOG_TEXT = 1;

    /**
     * 带弹框链接
     */
    public static final int TYPE_DIALOG_LINK = 3;

    /**
     * 带弹框图片
     */
    public static final int TYPE_DIALOG_PICTURE  = 5;

    /**
     * 带弹框小游戏分享
     */
    public static final int TYPE_DIALOG_MINIAPP = 7;

    /**
     * 带弹框视频
     */
    public static final int TYPE_DIALOG_VIDEO = 9;

    /**
     * 消息类型
     */
    public int type;

    /**
     * 场景id
     */
    public String sceneId;

    /**
     * sdk自定义场景id
     */
    public String sdk_sceneId;

    /**
     * 分享用户
     */
    public String user;

    /**
     * 跳转链接
     */
    public String link;

    /**
     * 消息模版id
     */
    public String modeId;

    /**
     * 标题
     */
    public String title;

    /**
     * 内容
     */
    public String content;

    /**
     * 缩略图地址
     */
    public String thumbPath;

    /**
     * 图片路径
     */
    public String imagePath;

    /**
     * 视频路径
     */
    public String videoPath;


    /**
     * sdk自定义json字段
     */
    public String extraJson;

    /**
     * Prints every field except modeId, and labels sceneId as "scene". Null values are printed
     * inside the quotes as 'null'.
     */
    @Override
    public String toString() {
        return "USSDKFriendReqInfo{" +
                "type=" + type +
                ", scene='" + sceneId + '\'' +
                ", sdk_sceneId='" + sdk_sceneId + '\'' +
                ", user='" + user + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", link='" + link + '\'' +
                ", thumbPath='" + thumbPath + '\'' +
                ", imagePath='" + imagePath + '\'' +
                ", videoPath='" + videoPath + '\'' +
                ", extraJson='" + extraJson + '\'' +
                '}';
    }
}

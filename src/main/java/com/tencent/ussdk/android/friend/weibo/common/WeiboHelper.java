/*
 * Fills a Weibo SDK WeiboMultiMessage from a caller-supplied JSON string. appendShareGroupInfo
 * copies a nested "super_group_info" object into a SuperGroupObject synchronously. appendLinkInfo
 * builds a WebpageObject from the link and an optional "link_info" object. When a thumbnail path
 * is given, it downloads the image and reports back through OnAppendLinkInfo. Both methods modify
 * the passed message in place and leave it untouched when the input is empty or invalid.
 */
package com.tencent.ussdk.android.friend.weibo.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.sina.weibo.sdk.api.SuperGroupObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.tencent.ussdk.android.tools.MediaDownloadTools;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboHelper {

    public static final String KEY_SUPER_GROUP_INFO = "super_group_info";
    public static final String KEY_SUPER_GROUP_NAME = "super_group_name";
    public static final String KEY_SUPER_GROUP_SECTION = "super_group_section";
    public static final String KEY_SUPER_GROUP_EXTRA = "super_group_extra";
    public static final String KEY_LINK_INFO = "link_info";
    public static final String KEY_LINK_TITLE = "link_title";
    public static final String KEY_LINK_DESC = "link_desc";
    public static final String KEY_LINK_THUMB_PATH = "link_thumb_path";
    
    // 新浪微博图片数量限制
    public static final int MIN_IMAGE_COUNT = 1;
    public static final int MAX_IMAGE_COUNT = 18;
    
    // 新浪微博视频数量限制
    public static final int MIN_VIDEO_COUNT = 1;
    public static final int MAX_VIDEO_COUNT = 1;

    /**
     * Parse or other errors are caught and only logged, so the message keeps whatever
     * superGroupObject it had before.
     */
    public static void appendShareGroupInfo(WeiboMultiMessage weiboMessage, String extraJson) {
        if (T.ckIsEmpty(extraJson)) {
            IMLogger.e("extra json is empty, no need to append super group info");
            return;
        }
        try {
            JSONObject data = new JSONObject(extraJson);
            if (data.has(KEY_SUPER_GROUP_INFO)) {
                JSONObject superGroupInfoJson = data.optJSONObject(KEY_SUPER_GROUP_INFO);
                if (superGroupInfoJson == null) {
                    IMLogger.e("super group info is empty, no need to append super group info");
                    return;
                }
                SuperGroupObject superGroup = new SuperGroupObject();
                // optString gives "" for absent keys, so a partial object still produces a
                // SuperGroupObject with empty fields.
                superGroup.sgName = superGroupInfoJson.optString(KEY_SUPER_GROUP_NAME);
                superGroup.secName = superGroupInfoJson.optString(KEY_SUPER_GROUP_SECTION);
                superGroup.sgExtParam = superGroupInfoJson.optString(KEY_SUPER_GROUP_EXTRA);
                weiboMessage.superGroupObject = superGroup;
            }
        } catch (Exception e) {
            IMLogger.e("prepare super group message error", e);
        }
    }

    /**
     * On every branch below, a non-null listener receives the same message instance once, either
     * from this thread or, after a download, from the download callback; callers should wait for
     * it before sending.
     */
    public static void appendLinkInfo(final Context context, final WeiboMultiMessage weiboMessage, String link, String extraJson, final OnAppendLinkInfo listener) {
        IMLogger.d("append link info with link: " + link + " extraJson: " + extraJson);
        if (T.ckIsEmpty(link)) {
            IMLogger.e("link is empty");
            if (listener != null) {
                listener.onAppendLinkInfo(weiboMessage);
            }
            return;
        }
        final WebpageObject webpageObject = new WebpageObject();
        webpageObject.actionUrl = link;
        String linkTitle = "";
        String linkDesc = "";
        String linkThumbPath = "";
        // With no extra JSON, the link is attached with no title, description or thumbnail.
        if (T.ckIsEmpty(extraJson)) {
            IMLogger.d("extraJson is empty, just append link");
            weiboMessage.mediaObject = webpageObject;
            if (listener != null) {
                listener.onAppendLinkInfo(weiboMessage);
            }
            return;
        }
        try {
            JSONObject extra = new JSONObject(extraJson);
            if (extra.has(KEY_LINK_INFO)) {
                JSONObject linkInfoJson = extra.optJSONObject(KEY_LINK_INFO);
                if (linkInfoJson != null) {
                    linkTitle = linkInfoJson.optString(KEY_LINK_TITLE);
                    linkDesc = linkInfoJson.optString(KEY_LINK_DESC);
                    linkThumbPath = linkInfoJson.optString(KEY_LINK_THUMB_PATH);
                }
            }
        } catch (JSONException e) {
            IMLogger.e("parsing link info error, " + e.getMessage());
            if (listener != null) {
                listener.onAppendLinkInfo(weiboMessage);
            }
            return;
        }
        webpageObject.title = linkTitle;
        webpageObject.description = linkDesc;
        // Without a thumbnail the page is attached at once; with one, attaching waits for the
        // download.
        if (T.ckIsEmpty(linkThumbPath)) {
            IMLogger.d("linkThumbPath is empty");
            weiboMessage.mediaObject = webpageObject;
            if (listener != null) {
                listener.onAppendLinkInfo(weiboMessage);
            }
        } else {
            // Only the first downloaded bitmap is used, converted to bytes and placed in
            // thumbData.
            MediaDownloadTools.downloadBitmaps(context, new String[]{linkThumbPath}, new MediaDownloadTools.OnBitmapDownloadListener() {
                @Override
                public void onAllBitmapDownloaded(List<Bitmap> bitmaps) {
                    IMLogger.d("download link thumb path success, bitmaps count: " + bitmaps.size());
                    if (!bitmaps.isEmpty()) {
                        byte[] thumbData = MediaDownloadTools.bitmapToByteArray(bitmaps.get(0));
                        if (thumbData != null && thumbData.length > 0) {
                            IMLogger.d("thumbData is valid, share with thumbData");
                            // 使用thumbData而不是linkThumbPath
                            webpageObject.thumbData = thumbData;
                            weiboMessage.mediaObject = webpageObject;
                            if (listener != null) {
                                listener.onAppendLinkInfo(weiboMessage);
                            }
                        } else {
                            if (listener != null) {
                                listener.onAppendLinkInfo(weiboMessage);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onAppendLinkInfo(weiboMessage);
                        }
                    }
                }

                @Override
                public void onBitmapDownloadFailed(String errorMessage) {
                    IMLogger.e("download link thumb path failed: " + errorMessage);
                    if (listener != null) {
                        listener.onAppendLinkInfo(weiboMessage);
                    }
                }
            });
        }
    }

    /**
     * Callback signalling that appendLinkInfo has finished, whether or not the link was attached.
     */
    public interface OnAppendLinkInfo {

        /**
         * 附加链接信息完成
         *
         * @param message 微博消息
         */
        void onAppendLinkInfo(WeiboMultiMessage message);
    }
}

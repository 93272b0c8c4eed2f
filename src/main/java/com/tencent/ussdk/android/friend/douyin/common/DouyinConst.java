/*
 * Holds the key names read from the extraJson string that comes with a share, plus the
 * landedPageType value that asks for the publish page.
 */
package com.tencent.ussdk.android.friend.douyin.common;

public class DouyinConst {
    public static final String DOUYIN_EXTRA_KEY_HASHTAGS = "hashtags";
    public static final String DOUYIN_EXTRA_KEY_HASHTAG_STICKERS = "hashtagStickers";
    public static final String DOUYIN_EXTRA_KEY_IMAGE_ALBUM_MODE = "imageAlbumMode";
    public static final String DOUYIN_EXTRA_KEY_IMAGE_STICKERS = "imageStickers";
    public static final String DOUYIN_EXTRA_KEY_LANDED_PAGE_TYPE = "landedPageType";
    public static final String DOUYIN_EXTRA_KEY_MICRO_APP_INFO = "microAppInfo";
    public static final String DOUYIN_EXTRA_KEY_PRODUCT_EXTRA_INFO = "productExtraInfo";
    public static final String DOUYIN_EXTRA_KEY_SHARE_ID = "shareId";
    /**
     * The only landedPageType value that enables shareToPublish in DouyinShare.
     */
    public static final int LANDED_PAGE_PUBLISH = 2;
}

/*
 * Builds the Douyin open-SDK pieces of a share request from the extraJson options string: title
 * hashtag markers, the hashtag list, hashtag and image stickers, micro app info, product extras,
 * and micro app and contact HTML objects. Each method reads its keys through the T JSON helpers.
 * On bad JSON a method skips its work, keeps what it had already added, or returns null, depending
 * on the method. addImageStickers downloads its sticker images and blocks the calling thread until
 * every download has reported.
 */
package com.tencent.ussdk.android.friend.douyin.common;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.base.MicroAppInfo;
import com.bytedance.sdk.open.aweme.base.MicroAppObject;
import com.bytedance.sdk.open.aweme.base.StickersObject;
import com.bytedance.sdk.open.aweme.base.TitleObject;
import com.bytedance.sdk.open.aweme.base.openentity.CustomSticker;
import com.bytedance.sdk.open.aweme.base.openentity.HashtagSticker;
import com.bytedance.sdk.open.aweme.base.openentity.HashtagTitleMarker;
import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.bytedance.sdk.open.douyin.model.ContactHtmlObject;
import com.tencent.ussdk.android.tools.MediaDownloadTools;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.log.IMLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DouyinObjectHelper {
    /**
     * productExtraInfo is itself a JSON string; for example
     * {"micro_app_task_id":123,"agent_client_key":"k"} puts 123 and "k" into the request extras. A
     * parse error, a task id of 0 or an empty key leaves the request unchanged.
     */
    public static void addMicroAppExtraInfo(Share.Request shareRequest, String extraJson) {
        String productExtraInfoString = T.getJsonString(extraJson, DouyinConst.DOUYIN_EXTRA_KEY_PRODUCT_EXTRA_INFO);
        if (T.ckIsEmpty(productExtraInfoString)) {
            return;
        }
        long microAppTaskId;
        String agentClientKey;
        try {
            JSONObject microAppJson = new JSONObject(productExtraInfoString);
            microAppTaskId = microAppJson.getLong("micro_app_task_id");
            agentClientKey = microAppJson.getString("agent_client_key");
        } catch (JSONException e) {
            IMLogger.e("error passing json");
            return;
        }
        if (microAppTaskId == 0 || T.ckIsEmpty(agentClientKey)) {
            IMLogger.e("wrong parameters");
            return;
        }
        IMLogger.d("add micro app product info");
        // Creates the Bundle only when there is none, so extras already on the request are kept.
        if (shareRequest.extras == null) {
            shareRequest.extras = new Bundle();
        }
        shareRequest.extras.putLong("micro_app_task_id", microAppTaskId);
        shareRequest.extras.putString("agent_client_key", agentClientKey);
    }

    /**
     * Each element of hashtagStickers needs text, locationX and locationY; for example
     * {"text":"fun","locationX":0.5,"locationY":0.2} gives a sticker named fun at offset (0.5,
     * 0.2). A bad element stops the loop, and the stickers added before it stay.
     */
    public static void addHashtagStickers(StickersObject stickersObject, String extraJson) {
        JSONArray hashtagStickers = T.getArrayFromJson(extraJson, DouyinConst.DOUYIN_EXTRA_KEY_HASHTAG_STICKERS);
        if (hashtagStickers != null) {
            try {
                for (int i = 0; i < hashtagStickers.length(); i++) {
                    HashtagSticker hashtagSticker = new HashtagSticker();
                    JSONObject hashtagJson = hashtagStickers.getJSONObject(i);
                    String hashtagText = hashtagJson.getString("text");
                    hashtagSticker.offsetX = (float) hashtagJson.getDouble("locationX");
                    hashtagSticker.offsetY = (float) hashtagJson.getDouble("locationY");
                    hashtagSticker.name = hashtagText;
                    stickersObject.addSticker(hashtagSticker);
                }
            } catch (Exception e) {
                IMLogger.e("error passing json");
            }
        }
    }

    /**
     * Each imageStickers element names its image through localIdentifier, which is downloaded on
     * its own. The sticker is built in the download callback. The latch starts at the element
     * count and every callback counts down once, so await returns only after every download has
     * succeeded or failed.
     */
    public static void addImageStickers(DouYinOpenApi douyinApi, StickersObject stickersObject, String extraJson) {
        JSONArray imageStickers = T.getArrayFromJson(extraJson, DouyinConst.DOUYIN_EXTRA_KEY_IMAGE_STICKERS);
        if (imageStickers != null) {
            try {
                final int stickersCount = imageStickers.length();
                final CountDownLatch latch = new CountDownLatch(stickersCount);
                IMLogger.d("image stickers count: " + stickersCount);
                for (int i = 0; i < imageStickers.length(); i++) {
                    final CustomSticker customSticker = new CustomSticker();
                    final JSONObject imageStickerItem = imageStickers.getJSONObject(i);
                    // The identifier is the only download source for this sticker; the geometry
                    // fields are read later, inside the callback.
                    String stickerLocalIdentifier = imageStickerItem.getString("localIdentifier");
                    List<String> imagePath = new ArrayList<>();
                    imagePath.add(stickerLocalIdentifier);
                    MediaDownloadTools.download(T.mGlobalActivityUpToDate, imagePath.toArray(new String[imagePath.size()]), new MediaDownloadTools.OnMediaDownloadListener() {
                        public void onAllMediaDownloaded(List<String> files) {
                            try {
                                // A missing geometry or time field throws, and the sticker is then
                                // skipped, but the finally block still counts the latch down so
                                // that await can return.
                                float offsetX = (float) imageStickerItem.getDouble("offsetX");
                                float offsetY = (float) imageStickerItem.getDouble("offsetY");
                                float normalizedSizeX = (float) imageStickerItem.getDouble("normalizedSizeX");
                                float normalizedSizeY = (float) imageStickerItem.getDouble("normalizedSizeY");
                                float scale = (float) imageStickerItem.getDouble("scale");
                                int startTime = imageStickerItem.getInt("startTime");
                                int endTime = imageStickerItem.getInt("endTime");
                                float rotate = (float) imageStickerItem.getDouble("rotate");
                                // Only the first downloaded file is used, converted the same way
                                // as the share media.
                                customSticker.path = DouyinFileProvider.getFileUri(douyinApi, files.get(0));
                                customSticker.startTime = startTime;
                                customSticker.endTime = endTime;
                                customSticker.rotate = rotate;
                                customSticker.offsetX = offsetX;
                                customSticker.offsetY = offsetY;
                                customSticker.scale = scale;
                                customSticker.normalizedSizeX = normalizedSizeX;
                                customSticker.normalizedSizeY = normalizedSizeY;
                                stickersObject.addSticker(customSticker);
                            } catch (JSONException e) {
                                IMLogger.e("error passing json");
                            } finally {
                                latch.countDown();
                                IMLogger.d("latch countdown, retain: " + latch.getCount());
                            }
                        }

                        // A failed download adds no sticker but must still count down; without
                        // that count, await would wait forever.
                        public void onMediaDownloadFailed(String error) {
                            IMLogger.e("error when downloading media: " + error);
                            latch.countDown();
                            IMLogger.d("latch countdown, retain: " + latch.getCount());
                        }
                    });
                }
                IMLogger.d("latch countdown, retain: " + latch.getCount());
                // No timeout: the caller stays blocked until every callback has fired.
                latch.await();
            } catch (Exception e) {
                IMLogger.e("error passing json");
            }
        }
    }

    /**
     * Each hashtags element gives a name and a start index in the title; with the title "play
     * now", {"hashtag":"game","index":5} adds a marker named game starting at 5. Unlike the
     * sticker methods, one malformed element makes the whole result null rather than partial.
     */
    public static TitleObject createTitleObject(String title, String extraJson) {
        TitleObject titleObject = new TitleObject();
        titleObject.title = title;
        JSONArray hashtags = T.getArrayFromJson(extraJson, "hashtags");
        if (hashtags != null) {
            try {
                for (int i = 0; i < hashtags.length(); i++) {
                    JSONObject hashtagJson = hashtags.getJSONObject(i);
                    String hashtag = hashtagJson.getString("hashtag");
                    int index = hashtagJson.getInt("index");
                    HashtagTitleMarker hashtagMarker = new HashtagTitleMarker();
                    hashtagMarker.name = hashtag;
                    hashtagMarker.start = index;
                    titleObject.addMarker(hashtagMarker);
                }
            } catch (Exception e) {
                IMLogger.e("error passing json");
                return null;
            }
        }
        return titleObject;
    }

    /**
     * Reads the same hashtags array as createTitleObject but keeps only the names, in order. It
     * returns an empty list when the key is absent and null when any element is malformed.
     */
    public static ArrayList<String> createHashtags(String extraJson) {
        ArrayList<String> hashtags = new ArrayList<>();
        JSONArray hashtagsArray = T.getArrayFromJson(extraJson, "hashtags");
        if (hashtagsArray != null) {
            try {
                for (int i = 0; i < hashtagsArray.length(); i++) {
                    hashtags.add(hashtagsArray.getJSONObject(i).getString("hashtag"));
                }
            } catch (Exception e) {
                IMLogger.e("error passing json");
                return null;
            }
        }
        return hashtags;
    }

    /**
     * microAppInfo is a nested JSON string whose four fields are read from it. A MicroAppInfo is
     * always returned, and the missing fields get whatever T.getJsonString yields.
     */
    public static MicroAppInfo createMicroAppInfo(String extraJson) {
        String microAppInfoString = T.getJsonString(extraJson, DouyinConst.DOUYIN_EXTRA_KEY_MICRO_APP_INFO);
        String microAppID = T.getJsonString(microAppInfoString, "microAppId");
        String microAppTitle = T.getJsonString(microAppInfoString, "microAppTitle");
        String microAppDesc = T.getJsonString(microAppInfoString, "microAppDesc");
        String microAppUrl = T.getJsonString(microAppInfoString, "microAppUrl");
        MicroAppInfo microAppInfo = new MicroAppInfo();
        microAppInfo.setAppId(microAppID);
        microAppInfo.setAppTitle(microAppTitle);
        microAppInfo.setDescription(microAppDesc);
        microAppInfo.setAppUrl(microAppUrl);
        return microAppInfo;
    }

    /**
     * Reads appId, path, query and imageID from the top level of extraJson, not from a nested
     * object. It requires a non-empty title and appId; the other three may be empty. Otherwise it
     * returns null.
     */
    public static MicroAppObject createMicroAppObject(String title, String extraJson) {
        if (!T.ckIsEmpty(title)) {
            String appId = T.getJsonString(extraJson, "appId");
            String path = T.getJsonString(extraJson, "path");
            String query = T.getJsonString(extraJson, "query");
            String imageId = T.getJsonString(extraJson, "imageID");
            if (!T.ckIsEmpty(appId)) {
                MicroAppObject microAppObject = new MicroAppObject();
                microAppObject.appId = appId;
                microAppObject.title = title;
                microAppObject.path = path;
                microAppObject.query = query;
                microAppObject.imageId = imageId;
                return microAppObject;
            }
        }
        IMLogger.d("missing required parameters");
        return null;
    }

    /**
     * All three inputs must be non-empty or the method returns null. The description and thumbnail
     * come from linkDescription and linkCoverURLString and may be empty.
     */
    public static ContactHtmlObject createContactHtmlObject(String htmlString, String title, String extraJson) {
        if (T.ckIsEmpty(htmlString) || T.ckIsEmpty(title) || T.ckIsEmpty(extraJson)) {
            IMLogger.d("missing required parameters");
            return null;
        }
        String description = T.getJsonString(extraJson, "linkDescription");
        String thumbUrl = T.getJsonString(extraJson, "linkCoverURLString");
        ContactHtmlObject object = new ContactHtmlObject();
        object.setHtml(htmlString);
        object.setTitle(title);
        object.setDiscription(description);
        object.setThumbUrl(thumbUrl);
        return object;
    }
}

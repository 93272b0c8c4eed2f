/*
 * Checks the "Bilibili" channel's video submission. With the app installed, a type 9 share posts a
 * submission built from the request and its extraJson to the server, then opens the link the
 * server returns with ACTION_VIEW. The second test steps through each early failure and the code
 * it answers.
 */
package com.tencent.ussdk.android.friend.bilibili;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.tencent.ussdk.android.api.config.USSDKConfig;
import com.tencent.ussdk.android.api.relation.ShareTestBase;
import com.tencent.ussdk.android.api.relation.USSDKFriend;
import com.tencent.ussdk.android.api.relation.USSDKFriendReqInfo;
import com.tencent.ussdk.android.tools.net.HttpClient;

import org.json.JSONObject;
import org.junit.Test;

public class BilibiliFriendTest extends ShareTestBase {
    /**
     * type_id from this extraJson is passed on into the submission; the failure test shows that
     * "{}" without these fields answers 5.
     */
    private static final String EXTRA = "{\"biz_code\":\"jdm\",\"type_id\":17,\"topic_id\":3,\"delivery_mode\":1}";

    private USSDKFriendReqInfo video(String extraJson) {
        // The comma-separated videoPath becomes the video_material_url array, so index 1 is
        // v2.mp4.
        USSDKFriendReqInfo info = request(9, "my dance", null, "https://cdn/v1.mp4,https://cdn/v2.mp4", extraJson);
        info.thumbPath = "https://cdn/cover.png";
        return info;
    }

    @Test
    public void videoSubmissionOpensTheLinkTheServerMadeForIt() throws Exception {
        install("tv.danmaku.bili", "7.60.0");
        USSDKFriend.share("Bilibili", video(EXTRA), listener);

        assertEquals(1, next().ussdkRetCode);
        JSONObject sent = server.submissions().get(0);
        assertEquals("openid-1", sent.getString("openid"));
        assertEquals("11", sent.getString("gameid"));
        assertEquals("ARC_APP_SHARE", sent.getString("scene_code"));
        assertEquals(17, sent.getInt("type_id"));
        assertEquals("https://cdn/cover.png", sent.getString("cover"));
        assertEquals("https://cdn/v2.mp4", sent.getJSONArray("video_material_url").getString(1));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link names submission 1, the first one the server stored in this test.
        assertEquals(server.url() + "/bilibili/submission/1", view.getDataString());
    }

    @Test
    public void answersTheCodesOfEachFailure() throws Exception {
        USSDKFriend.share("Bilibili", video(EXTRA), listener);
        // The app is not installed yet: 15. Each later case removes the cause of the one before
        // it, so only one check fails at a time.
        assertEquals(15, next().ussdkRetCode);
        install("tv.danmaku.bili", "7.60.0");
        USSDKFriend.share("Bilibili", request(5, "t", "a.png", null, EXTRA), listener);
        assertEquals(7, next().ussdkRetCode);
        USSDKFriendReqInfo noUser = video(EXTRA);
        noUser.user = "";
        USSDKFriend.share("Bilibili", noUser, listener);
        assertEquals(11, next().ussdkRetCode);
        USSDKFriend.share("Bilibili", video("{}"), listener);
        assertEquals(5, next().ussdkRetCode);
        // An empty server URL answers 4. The URL is restored next so the following case gets as
        // far as the Activity check.
        USSDKConfig.set(HttpClient.SERVER_URL, "");
        USSDKFriend.share("Bilibili", video(EXTRA), listener);
        assertEquals(4, next().ussdkRetCode);
        USSDKConfig.set(HttpClient.SERVER_URL, server.url());
        activity.finish();
        USSDKFriend.share("Bilibili", video(EXTRA), listener);
        // With the game Activity finished, the share answers 3.
        assertEquals(3, next().ussdkRetCode);
    }
}

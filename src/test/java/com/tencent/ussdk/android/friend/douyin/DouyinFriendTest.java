/*
 * Checks the "Douyin" channel. Shares and sends start Douyin's intents, whose JSON request carries
 * the media and options taken from the request and its extraJson. The outcome reaches the listener
 * only when Douyin answers through DouYinEntryActivity, which douyinAnswers launches with a
 * response type and an error code. The last test covers the calls that answer at once without
 * starting Douyin.
 */
package com.tencent.ussdk.android.friend.douyin;

import static com.bytedance.sdk.open.douyin.DouYinOpenApiImpl.ACTION_SHARE;
import static com.bytedance.sdk.open.douyin.DouYinOpenApiImpl.ACTION_SHARE_TO_CONTACT;
import static com.bytedance.sdk.open.douyin.DouYinOpenApiImpl.EXTRA_CLIENT_KEY;
import static com.bytedance.sdk.open.douyin.DouYinOpenApiImpl.EXTRA_ERROR_CODE;
import static com.bytedance.sdk.open.douyin.DouYinOpenApiImpl.EXTRA_ERROR_MSG;
import static com.bytedance.sdk.open.douyin.DouYinOpenApiImpl.EXTRA_REQUEST;
import static com.bytedance.sdk.open.douyin.DouYinOpenApiImpl.EXTRA_RESPONSE_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.relation.ShareTestBase;
import com.tencent.ussdk.android.api.relation.USSDKFriend;
import com.tencent.ussdk.android.api.relation.USSDKFriendReqInfo;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DouyinFriendTest extends ShareTestBase {

    private void douyinAnswers(String type, int code) {
        // Launching the entry Activity with this intent acts as Douyin's reply for the given
        // response type and code.
        Intent answer = new Intent(activity, DouYinEntryActivity.class).putExtra(EXTRA_RESPONSE_TYPE, type)
                .putExtra(EXTRA_ERROR_CODE, code).putExtra(EXTRA_ERROR_MSG, "douyin says " + code);
        Robolectric.buildActivity(DouYinEntryActivity.class, answer).setup();
    }

    @Test
    public void sharedImagesGoToDouyinAsGrantedContentUrisAndItsAnswerReachesTheGame() throws Exception {
        install("com.ss.android.ugc.aweme", "20.1.0");
        // The image lies in the app's files, outside the share cache, so the channel has to copy
        // it before it can serve it.
        String image = file("dance.png");

        USSDKFriend.share("Douyin", request(5, "#dance time", image, null,
                "{\"shareId\":\"s1\",\"hashtags\":[{\"hashtag\":\"dance\",\"index\":0}],\"landedPageType\":2}"), listener);

        Intent toDouyin = started();
        assertEquals(ACTION_SHARE, toDouyin.getAction());
        assertEquals("com.ss.android.ugc.aweme", toDouyin.getPackage());
        assertEquals("douyin_game_client_key", toDouyin.getStringExtra(EXTRA_CLIENT_KEY));
        JSONObject sent = new JSONObject(toDouyin.getStringExtra(EXTRA_REQUEST));
        assertEquals("s1", sent.getString("mState"));
        // landedPageType 2 leads to shareToPublish true, shareId becomes mState, and each hashtag
        // goes into mHashTagList.
        assertTrue(sent.getBoolean("shareToPublish"));
        assertEquals("dance", sent.getJSONArray("mHashTagList").getString(0));
        String uri = "content://com.Calranor.JustDanceMobile.douyin.fileprovider/ussdk_media/dance.png";
        assertEquals(uri, sent.getJSONObject("mMediaContent").getJSONObject("mMediaObject").getJSONArray("mImagePaths").getString(0));
        assertTrue(activity.grants.contains("com.ss.android.ugc.aweme " + uri));
        // The copy lands in the cache folder USSDKDownloadedMedia; the content Uri above points to
        // it, and Douyin's package gets a read grant for it.
        assertTrue(new File(activity.getCacheDir(), "USSDKDownloadedMedia/dance.png").exists());
        // Nothing is answered until Douyin replies.
        assertTrue(results.isEmpty());

        douyinAnswers(ACTION_SHARE, 0);
        assertEquals(1, next().ussdkRetCode);
    }

    @Test
    public void sendsToContactsAndMapsDouyinsAnswers() throws Exception {
        install("com.ss.android.ugc.aweme", "20.1.0");
        USSDKFriendReqInfo link = request(3, "come dance", null, null,
                "{\"linkDescription\":\"a new song\",\"linkCoverURLString\":\"https://cdn/cover.png\"}");
        link.link = "https://game/event";
        USSDKFriend.sendMessage("Douyin", link, listener);
        JSONObject sent = new JSONObject(started().getStringExtra(EXTRA_REQUEST));
        // linkDescription is sent under the key "discription".
        assertEquals("a new song", sent.getJSONObject("htmlObject").getString("discription"));
        douyinAnswers(ACTION_SHARE_TO_CONTACT, -2);
        // Douyin's error code -2 reaches the listener as code 2.
        assertEquals(2, next().ussdkRetCode);

        USSDKFriend.sendMessage("Douyin", request(7, "play with me", null, null,
                "{\"appId\":\"tt01\",\"path\":\"pages/index\",\"imageID\":\"img9\"}"), listener);
        Intent toDouyin = started();
        assertEquals(ACTION_SHARE_TO_CONTACT, toDouyin.getAction());
        assertEquals("tt01", new JSONObject(toDouyin.getStringExtra(EXTRA_REQUEST)).getJSONObject("mMediaContent")
                .getJSONObject("mMediaObject").getString("appId"));
        douyinAnswers(ACTION_SHARE_TO_CONTACT, 20001);
        USSDKResult error = next();
        // A code with no mapping, here 20001, answers 9999 and keeps Douyin's code and message as
        // thirdRetCode and thirdRetMsg.
        assertEquals(9999, error.ussdkRetCode);
        assertEquals(20001, error.thirdRetCode);
        assertEquals("douyin says 20001", error.thirdRetMsg);
    }

    @Test
    public void answersAtOnceWhenTheShareCannotStart() throws Exception {
        USSDKFriend.share("Douyin", request(5, "t", file("a.png"), null, null), listener);
        // Without the app installed: 15.
        assertEquals(15, next().ussdkRetCode);

        install("com.ss.android.ugc.aweme", "12.0.0");
        USSDKFriend.share("Douyin", request(1, "t", null, null, null), listener);
        assertEquals(7, next().ussdkRetCode);
        USSDKFriend.share("Douyin", request(9, "t", null, "/no/such/video.mp4", null), listener);
        // A video path that does not exist answers 21 before anything is started.
        assertEquals(21, next().ussdkRetCode);
        USSDKFriend.sendMessage("Douyin", request(7, "t", null, null, "{\"path\":\"p\"}"), listener);
        // A type 7 send with no appId answers 11 even on this version, so the field check runs
        // before the version check below.
        assertEquals(11, next().ussdkRetCode);
        // 12.0.0 sends to contacts but has no mini-app card yet.
        USSDKFriend.sendMessage("Douyin", request(7, "t", null, null, "{\"appId\":\"a\",\"imageID\":\"i\"}"), listener);
        assertEquals(7, next().ussdkRetCode);
        USSDKFriend.sendMessage("Douyin", request(5, "t", null, null, null), listener);
        assertEquals(11, next().ussdkRetCode);
        // A send answered at once leaves no handler waiting for a reply of Douyin.
        assertNull(DouYinEntryActivity.mDouyinMessagesQueue.get(DouYinEntryActivity.DOUYIN_SEND_CALLBACK));
        assertNull(StayInDouyinReceiver.mDouyinReceiverMessagesQueue.get(DouYinEntryActivity.DOUYIN_SEND_CALLBACK));

        // Built directly with null as its second argument, DouyinShare answers 17 instead of
        // starting Douyin.
        new DouyinShare(activity, null).share(5, "t", null, null, null, "a.png", null, null, listener);
        assertEquals(17, next().ussdkRetCode);
    }
}

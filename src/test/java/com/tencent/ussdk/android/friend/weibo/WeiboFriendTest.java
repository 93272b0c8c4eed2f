/*
 * Shares to the Weibo app through the USSDKFriend facade, which starts USSDKProxyActivity; the
 * proxy then opens the Weibo app for a result, and the test feeds that result back to the proxy.
 * The share and answer helpers keep the proxy and the outgoing Intent in fields, so each share
 * must be answered before the next share overwrites them. One test checks text, link, image and
 * video shares and how results map, and the other gathers the codes returned before the proxy
 * starts.
 */
package com.tencent.ussdk.android.friend.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tencent.ussdk.android.api.relation.ShareTestBase;
import com.tencent.ussdk.android.api.relation.USSDKFriend;
import com.tencent.ussdk.android.api.relation.USSDKFriendReqInfo;
import com.tencent.ussdk.android.base.USSDKProxyActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WeiboFriendTest extends ShareTestBase {
    private static final String AUTHORITY = "content://com.Calranor.JustDanceMobile.weibo.fileprovider/";
    /**
     * Set by share and read by answer; each share replaces both this field and toWeibo.
     */
    private USSDKProxyActivity proxy;
    private Intent toWeibo;

    /** Shares through the facade; the share runs in USSDKProxyActivity, which opens the Weibo app for a result. */
    private Intent share(USSDKFriendReqInfo info) {
        USSDKFriend.share("Weibo", info, results::add);
        Intent start = started();
        assertEquals(USSDKProxyActivity.class.getName(), start.getComponent().getClassName());
        // After setup() the proxy has already asked to start the Weibo app, which is read from its
        // shadow on the next line.
        proxy = Robolectric.buildActivity(USSDKProxyActivity.class, start).setup().get();
        toWeibo = shadowOf(proxy).getNextStartedActivityForResult().intent;
        assertEquals("com.sina.weibo", toWeibo.getPackage());
        // The app key comes from the test manifest, not from the request.
        assertEquals("1234567890", toWeibo.getStringExtra("wb_app_key"));
        return toWeibo;
    }

    private void answer(int resultCode, Intent data) {
        shadowOf(proxy).receiveResult(toWeibo, resultCode, data);
        // Every result handed to the proxy must make it finish.
        assertTrue(proxy.isFinishing());
    }

    @Test
    public void sharesTextLinkImagesOrVideoThroughTheProxyActivity() throws Exception {
        install("com.sina.weibo", 1);
        USSDKFriendReqInfo text = request(1);
        text.content = "New high score";
        assertEquals("New high score", share(text).getStringExtra("wb_text"));
        // Scene ids written back: 32 for text, 34 for images, 35 for video; the link share's id is
        // not checked.
        assertEquals("32", text.sdk_sceneId);
        answer(Activity.RESULT_OK, new Intent().putExtra("wb_err_code", 0));
        assertEquals(1, last().ussdkRetCode);

        USSDKFriendReqInfo link = request(3);
        link.link = "https://game.example/song";
        link.title = "Song";
        link.content = "Play it";
        link.thumbPath = file("thumb.png");
        Intent sent = share(link);
        assertEquals("https://game.example/song", sent.getStringExtra("wb_webpage_action_url"));
        assertEquals("Song", sent.getStringExtra("wb_webpage_title"));
        assertEquals("Play it", sent.getStringExtra("wb_webpage_description"));
        // The thumb file is sent as bytes, not as a URI.
        assertNotNull(sent.getByteArrayExtra("wb_webpage_thumb_data"));
        answer(Activity.RESULT_CANCELED, null);
        // A cancelled result with no data maps to ussdkRetCode 2.
        assertEquals(2, last().ussdkRetCode);

        USSDKFriendReqInfo images = request(5);
        images.imagePath = file("a.png") + "," + file("b.png");
        images.content = "Two moves";
        images.link = "https://game.example/card";
        // link_info gives the webpage title and super_group_info gives the group name and section,
        // while the action URL comes from the request's link field.
        images.extraJson = "{\"link_info\":{\"link_title\":\"Card\",\"link_desc\":\"Join\"},"
                + "\"super_group_info\":{\"super_group_name\":\"Dancers\",\"super_group_section\":\"Clips\"}}";
        sent = share(images);
        ArrayList<Uri> uris = sent.getParcelableArrayListExtra("wb_images", Uri.class);
        assertEquals(2, uris.size());
        assertTrue(uris.get(0).toString().startsWith(AUTHORITY));
        assertEquals(2, sent.getClipData().getItemCount());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Two moves", sent.getStringExtra("wb_text"));
        assertEquals("Card", sent.getStringExtra("wb_webpage_title"));
        assertEquals("https://game.example/card", sent.getStringExtra("wb_webpage_action_url"));
        assertEquals("Dancers", sent.getStringExtra("wb_super_group_name"));
        assertEquals("Clips", sent.getStringExtra("wb_super_group_section"));
        assertEquals("34", images.sdk_sceneId);
        answer(Activity.RESULT_OK, new Intent().putExtra("wb_err_code", 5).putExtra("wb_err_msg", "busy"));
        // RESULT_OK with a nonzero wb_err_code gives 9999 and passes 5 and busy through.
        assertEquals(9999, last().ussdkRetCode);
        assertEquals(5, last().thirdRetCode);
        assertEquals("busy", last().thirdRetMsg);

        USSDKFriendReqInfo video = request(9);
        video.videoPath = file("dance.mp4");
        sent = share(video);
        assertTrue(sent.getParcelableExtra("wb_video", Uri.class).toString().startsWith(AUTHORITY));
        // The video request sets no link, so no webpage URL is sent.
        assertNull(sent.getStringExtra("wb_webpage_action_url"));
        assertEquals("35", video.sdk_sceneId);
        answer(Activity.RESULT_OK, new Intent().putExtra("wb_err_code", 0));
        assertEquals(1, last().ussdkRetCode);
        assertEquals(4, results.size());
        // The Weibo provider grants nothing itself: the Intent carries the grant.
        assertEquals(Collections.emptyList(), activity.grants);
    }

    /** Codes given at once, before the proxy Activity starts. */
    @Test
    public void answersAtOnceWhenNothingCanBeShared() throws Exception {
        String image = file("a.png");
        USSDKFriendReqInfo text = request(1);
        text.content = "hi";
        USSDKFriend.share("Weibo", text, results::add);
        install("com.sina.weibo", 1);
        USSDKFriend.share("Weibo", request(1), results::add);
        USSDKFriendReqInfo many = request(5);
        many.imagePath = String.join(",", Collections.nCopies(19, image));
        USSDKFriend.share("Weibo", many, results::add);
        USSDKFriendReqInfo twoVideos = request(9);
        twoVideos.videoPath = image + "," + image;
        USSDKFriend.share("Weibo", twoVideos, results::add);
        text.extraJson = "{\"super_group_info\":{\"super_group_section\":\"Clips\"}}";
        USSDKFriend.share("Weibo", text, results::add);
        USSDKFriendReqInfo missing = request(5);
        missing.imagePath = image + ".gone";
        USSDKFriend.share("Weibo", missing, results::add);
        USSDKFriend.share("Weibo", request(7), results::add);
        USSDKFriend.sendMessage("Weibo", text, results::add);

        // In call order: no app 15; type 1 with no content 11; 19 images 11; two videos 11;
        // super_group_info without a name 11; a missing image file 21; type 7 7; sendMessage 7.
        assertCodes(15, 11, 11, 11, 11, 21, 7, 7);
    }
}

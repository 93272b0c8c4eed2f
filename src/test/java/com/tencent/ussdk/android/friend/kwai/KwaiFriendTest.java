/*
 * Drives Kwai shares and messages through the USSDKFriend facade, with the Kwai package installed
 * or missing, then checks the Intent sent and the result given to the listener. One table-driven
 * test covers the image and video share modes and one covers chat and direct-user messages. A
 * third gathers the codes returned at once for requests that never reach the app, and a fourth
 * checks the code when the Kwai app id in the manifest is empty. Helpers such as install, request,
 * file, started, answer and last come from ShareTestBase.
 */
package com.tencent.ussdk.android.friend.kwai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.ussdk.android.api.relation.ShareTestBase;
import com.tencent.ussdk.android.api.relation.USSDKFriend;
import com.tencent.ussdk.android.api.relation.USSDKFriendReqInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;

public class KwaiFriendTest extends ShareTestBase {
    /**
     * JSON fragment spliced into every extraJson; its plc_mp_appid value mp1 is what the fifth
     * column expects as kwai_plc_mp_appid.
     */
    private static final String PLC = "\"plc_info\":{\"plc_title\":\"t\",\"plc_mp_appid\":\"mp1\",\"plc_mp_path\":\"p\"}";

    @Test
    public void sharesImagesOrVideosInEachModeAndPassesTheReplyOn() throws Exception {
        install("com.smile.gifmaker", 20000);
        // Both imagePath and videoPath get these two files, so every row, image or video, must
        // yield exactly two media assets.
        String two = file("a.png") + "," + file("b.png");
        // type, share_strategy (none: the default), request sent, its transaction, mini-program bound, fallback off
        String[][] modes = {
                {"5", "SinglePicturePublish", "SinglePicturePublish", "SinglePicturePublish", "mp1", "false"},
                {"5", "SinglePictureEdit", "SinglePictureEdit", "SinglePictureEdit", "mp1", "true"},
                {"5", "MultiPictureEdit", "MultiPictureEdit", "MultiPictureEdit", "mp1", "false"},
                {"9", "SingleVideoPublish", "SingleVideoPublish", "SingleVideoPublish", "mp1", "false"},
                {"9", "SingleVideoEdit", "SingleVideoEdit", "SingleVideoEdit", "mp1", "false"},
                {"9", "SingleVideoClip", "SingleVideoClip", "SingleVideoClip", "mp1", "false"},
                {"9", "MultiMediaClip", "MultiMediaClip", "MultiMediaClip", "mp1", "true"},
                {"9", "AICutMedias", "MultiMediaClip", "AICutMedias", null, "true"},
                {"9", null, "SingleVideoPublish", "SingleVideoPublish", "mp1", "false"}};
        // Row eight sends AICutMedias as the MultiMediaClip command, with its own transaction and
        // no bound mini-program; the last row omits share_strategy and gets SingleVideoPublish for
        // type 9.
        for (String[] mode : modes) {
            USSDKFriendReqInfo info = request(Integer.parseInt(mode[0]));
            info.imagePath = two;
            info.videoPath = two;
            // For the first row this builds
            // {"share_strategy":"SinglePicturePublish",plc_info,"cover":"c","disable_fallback":true}.
            // Every row asks to disable fallback, yet only the SinglePictureEdit, MultiMediaClip
            // and AICutMedias rows expect the flag set.
            info.extraJson = "{" + (mode[1] == null ? "" : "\"share_strategy\":\"" + mode[1] + "\",") + PLC + ",\"cover\":\"c\",\"disable_fallback\":true}";
            USSDKFriend.share("Kwai", info, results::add);

            Intent sent = started();
            assertEquals("com.smile.gifmaker", sent.getPackage());
            assertEquals(mode[2], sent.getStringExtra("kwai_command"));
            assertEquals(mode[3], sent.getStringExtra("kwai_transaction"));
            // The scene id is written back into the request: 25 for type 5 and 27 for type 9.
            assertEquals(mode[0].equals("5") ? "25" : "27", info.sdk_sceneId);
            ArrayList<String> assets = sent.getStringArrayListExtra("kwai_media_assets");
            assertEquals(2, assets.size());
            // Files reach the app as content URIs under the Kwai file provider authority, not as
            // raw paths.
            assertTrue(assets.get(1).startsWith("content://com.Calranor.JustDanceMobile.kwai.fileprovider/"));
            assertEquals(mode[4], sent.getStringExtra("kwai_plc_mp_appid"));
            assertEquals(Boolean.parseBoolean(mode[5]), sent.getBooleanExtra("kwai_disable_fallback", false));
            // Cover c from extraJson reaches the Intent only when the command is
            // SingleVideoPublish, including the row that defaults to it.
            assertEquals(mode[2].equals("SingleVideoPublish") ? "c" : null, sent.getStringExtra("kwai_cover"));
            answer(sent, 1, null);
            // Each answer of 1 gives ussdkRetCode 1; the size check after the loop proves each
            // share produced exactly one result.
            assertEquals(1, last().ussdkRetCode);
        }
        assertEquals(modes.length, results.size());
    }

    @Test
    public void sendsALinkToAChatOrToAUser() throws Exception {
        // The second package name is accepted as the target as well, at the same version.
        install("com.kuaishou.nebula", 20000);
        USSDKFriendReqInfo chat = request(3);
        chat.link = "https://game.example/invite";
        chat.title = "Dance with me";
        chat.thumbPath = file("thumb.png");
        chat.extraJson = "{\"share_strategy\":\"sharemessage\",\"message_description\":\"new song\"}";
        USSDKFriend.sendMessage("Kwai", chat, results::add);
        Intent sent = started();
        assertEquals("com.kuaishou.nebula", sent.getPackage());
        // sharemessage becomes the ShareMessage command with scene 22; sharemessageToBuddy below
        // becomes ShareMessageToBuddy with scene 23.
        assertEquals("ShareMessage", sent.getStringExtra("kwai_command"));
        assertEquals("https://game.example/invite", sent.getStringExtra("kwai_message_webpage_url"));
        assertEquals("new song", sent.getStringExtra("kwai_message_description"));
        assertNotNull(sent.getByteArrayExtra("kwai_message_thumb_data"));
        assertEquals("22", chat.sdk_sceneId);
        // A reply of -2 is not success: the facade reports 9999 and passes the app's code and
        // message through as thirdRetCode and thirdRetMsg.
        answer(sent, -2, "user cancelled");
        assertEquals(9999, last().ussdkRetCode);
        assertEquals(-2, last().thirdRetCode);
        assertEquals("user cancelled", last().thirdRetMsg);

        USSDKFriendReqInfo buddy = request(3);
        buddy.link = chat.link;
        buddy.extraJson = "{\"share_strategy\":\"sharemessageToBuddy\",\"source_openid\":\"me\",\"target_openid\":\"you\"}";
        USSDKFriend.sendMessage("Kwai", buddy, results::add);
        sent = started();
        assertEquals("ShareMessageToBuddy", sent.getStringExtra("kwai_command"));
        // source_openid and target_openid map to kwai_open_id and kwai_target_open_id.
        assertArrayEquals(new String[] {"me", "you"}, new String[] {sent.getStringExtra("kwai_open_id"), sent.getStringExtra("kwai_target_open_id")});
        assertEquals("23", buddy.sdk_sceneId);
        answer(sent, 1, null);
        assertEquals(1, last().ussdkRetCode);
    }

    /** Codes given at once, before or instead of a reply of the Kwai app. */
    @Test
    public void answersAtOnceWhenNothingCanBeSent() throws Exception {
        String image = file("a.png");
        USSDKFriendReqInfo noApp = request(5);
        noApp.imagePath = image;
        noApp.extraJson = "{\"share_strategy\":\"SinglePicturePublish\"}";
        USSDKFriend.share("Kwai", noApp, results::add);
        install("com.smile.gifmaker", 100);
        USSDKFriendReqInfo oldApp = request(5);
        oldApp.imagePath = image;
        oldApp.extraJson = "{\"share_strategy\":\"MultiPictureEdit\"}";
        USSDKFriend.share("Kwai", oldApp, results::add);
        USSDKFriendReqInfo badMode = request(5);
        badMode.imagePath = image;
        badMode.extraJson = "{\"share_strategy\":\"SingleVideoEdit\"}";
        USSDKFriend.share("Kwai", badMode, results::add);
        USSDKFriendReqInfo missing = request(9);
        missing.videoPath = image + ".gone";
        USSDKFriend.share("Kwai", missing, results::add);
        USSDKFriend.share("Kwai", request(1), results::add);
        USSDKFriend.share("Kwai", request(5), results::add);
        USSDKFriendReqInfo badSend = request(3);
        badSend.link = "https://game.example";
        badSend.extraJson = "{\"share_strategy\":\"SinglePicturePublish\"}";
        USSDKFriend.sendMessage("Kwai", badSend, results::add);
        USSDKFriendReqInfo noTarget = request(3);
        noTarget.link = badSend.link;
        noTarget.extraJson = "{\"share_strategy\":\"sharemessageToBuddy\",\"source_openid\":\"me\"}";
        USSDKFriend.sendMessage("Kwai", noTarget, results::add);
        USSDKFriend.sendMessage("Kwai", request(5), results::add);
        USSDKFriend.invite("Kwai", request(3), results::add);

        // In call order: no package 15; after installing version 100, MultiPictureEdit 7; a video
        // mode on an image request 11; a missing video file 21; a type 1 share 7; type 5 with no
        // image or strategy 11; a picture strategy on sendMessage 11; a buddy message without
        // target_openid 11; sendMessage of type 5 7; invite 7.
        assertCodes(15, 7, 11, 21, 7, 11, 11, 11, 7, 7);
    }

    @Test
    public void answersThatTheApiIsMissingWhenTheAppIdIsEmpty() throws Exception {
        // mKwaiOpenAPI is static and would otherwise hold whatever an earlier test in the same JVM
        // left in it, so it is cleared before the app id in the meta-data is emptied.
        Field api = KwaiFriend.class.getDeclaredField("mKwaiOpenAPI");
        api.setAccessible(true);
        api.set(null, null);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("USSDK.KwaiAppId", "");
        USSDKFriendReqInfo chat = request(3);
        chat.link = "https://game.example";
        chat.extraJson = "{\"share_strategy\":\"sharemessage\"}";
        USSDKFriend.sendMessage("Kwai", chat, results::add);
        // With the field cleared and an empty app id, the send answers 17.
        assertCodes(17);
    }
}

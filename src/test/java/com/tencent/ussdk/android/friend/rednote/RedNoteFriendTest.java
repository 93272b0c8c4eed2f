/*
 * Shares notes to the XHS app through the USSDKFriend facade and plays the app's reply back
 * through XhsShareResultActivity, checking both the outgoing Intent and the result given to the
 * listener. One test covers image and video notes and how the error codes in a reply map to
 * results. The other gathers the codes returned at once when a note cannot be sent.
 */
package com.tencent.ussdk.android.friend.rednote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.tencent.ussdk.android.api.relation.ShareTestBase;
import com.tencent.ussdk.android.api.relation.USSDKFriend;
import com.tencent.ussdk.android.api.relation.USSDKFriendReqInfo;
import com.xingin.xhssharesdk.core.XhsShareResultActivity;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RedNoteFriendTest extends ShareTestBase {
    /**
     * Content URI prefix of the RedNote file provider; shared files reach the app under it rather
     * than as file paths.
     */
    private static final String AUTHORITY = "content://com.Calranor.JustDanceMobile.rednote.fileprovider/";

    /** The XHS app answers by starting the entry that the note named. */
    private void answer(Intent sent, Intent answer) {
        // The reply is addressed to the caller package and entry named in the outgoing Intent, and
        // it echoes the session id taken from that Intent.
        answer.setClassName(sent.getStringExtra("xhs_caller_package"), sent.getStringExtra("xhs_caller_entry"))
                .putExtra("xhs_session_id", sent.getStringExtra("xhs_session_id"));
        assertEquals(XhsShareResultActivity.class.getName(), answer.getComponent().getClassName());
        // Creating the result Activity with this Intent is what hands the reply on to the
        // listener.
        Robolectric.buildActivity(XhsShareResultActivity.class, answer).create();
    }

    @Test
    public void sharesImagesOrOneVideoWithACoverAsANote() throws Exception {
        install("com.xingin.xhs", 8000000);
        USSDKFriendReqInfo images = request(5);
        images.title = "My dance";
        images.content = "Look at this";
        images.imagePath = file("a.png") + "," + file("b.png");
        USSDKFriend.share("RedNote", images, results::add);
        Intent sent = started();
        assertEquals("com.xingin.xhs", sent.getPackage());
        // The app id comes from the test manifest's meta-data, not from the request.
        assertEquals("rednote_game_app_id", sent.getStringExtra("xhs_app_id"));
        assertEquals("My dance", sent.getStringExtra("xhs_title"));
        assertEquals("Look at this", sent.getStringExtra("xhs_content"));
        ArrayList<Uri> uris = sent.getParcelableArrayListExtra("xhs_images", Uri.class);
        assertEquals(2, uris.size());
        assertTrue(uris.get(0).toString().startsWith(AUTHORITY));
        // Image URIs get an explicit grant to the xhs package, recorded in activity.grants, as
        // well as ClipData and the read flag on the Intent.
        assertTrue(activity.grants.contains("com.xingin.xhs " + uris.get(1)));
        assertEquals(2, sent.getClipData().getItemCount());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Scene id written back: 62 for an image note, 63 for a video note.
        assertEquals("62", images.sdk_sceneId);
        answer(sent, new Intent().putExtra("xhs_error_code", 0));
        assertEquals(1, last().ussdkRetCode);

        USSDKFriendReqInfo video = request(9);
        video.videoPath = file("dance.mp4");
        video.thumbPath = file("cover.png");
        USSDKFriend.share("RedNote", video, results::add);
        sent = started();
        assertTrue(sent.getParcelableExtra("xhs_video", Uri.class).toString().startsWith(AUTHORITY));
        assertTrue(sent.getParcelableExtra("xhs_cover", Uri.class).toString().endsWith("cover.png"));
        // A video note still carries xhs_images, as an empty list.
        assertEquals(Collections.emptyList(), sent.getParcelableArrayListExtra("xhs_images", Uri.class));
        assertEquals("63", video.sdk_sceneId);
        // When both xhs_error_code and xhs_old_error_code are present, thirdRetCode takes 30001
        // from the first. A nonzero code gives ussdkRetCode 9999, and the message passes through.
        answer(sent, new Intent().putExtra("xhs_error_code", 30001).putExtra("xhs_old_error_code", -9).putExtra("xhs_error_msg", "too long"));
        assertEquals(9999, last().ussdkRetCode);
        assertEquals(30001, last().thirdRetCode);
        assertEquals("too long", last().thirdRetMsg);

        video.thumbPath = null;
        // The same request is reused with thumbPath cleared, so no cover is sent; error 20 then
        // reaches thirdRetCode unchanged.
        USSDKFriend.share("RedNote", video, results::add);
        sent = started();
        assertNull(sent.getParcelableExtra("xhs_cover", Uri.class));
        answer(sent, new Intent().putExtra("xhs_error_code", 20).putExtra("xhs_error_msg", "no network"));
        assertEquals(20, last().thirdRetCode);
        assertEquals(3, results.size());
    }

    /** Codes given at once, before anything reaches the XHS app. */
    @Test
    public void answersAtOnceWhenTheNoteCannotGoOut() throws Exception {
        String image = file("a.png");
        USSDKFriendReqInfo one = request(5);
        one.imagePath = image;
        USSDKFriend.share("RedNote", one, results::add);
        install("com.xingin.xhs", 100);
        USSDKFriend.share("RedNote", one, results::add);
        install("com.xingin.xhs", 8000000);
        USSDKFriendReqInfo many = request(5);
        many.imagePath = String.join(",", Collections.nCopies(19, image));
        USSDKFriend.share("RedNote", many, results::add);
        USSDKFriendReqInfo twoVideos = request(9);
        twoVideos.videoPath = image + "," + image;
        USSDKFriend.share("RedNote", twoVideos, results::add);
        USSDKFriendReqInfo missing = request(5);
        missing.imagePath = image + ".gone";
        USSDKFriend.share("RedNote", missing, results::add);
        USSDKFriend.share("RedNote", request(4), results::add);
        USSDKFriend.sendMessage("RedNote", one, results::add);

        // In call order: no app 15; version 100 15, with the message checked below; 19 images 11;
        // two videos 11; a missing image file 11; type 4 7; sendMessage 7.
        assertCodes(15, 15, 11, 11, 11, 7, 7);
        assertEquals("version not supported", "RedNote App version not support", results.get(1).thirdRetMsg);
    }
}

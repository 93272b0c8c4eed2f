/*
 * Checks sharing to the TapTap app through the USSDKFriend facade: the Intent built with the
 * TapTapShareBuilder action and extras, and the result handed to the listener. No reply from the
 * app is simulated; the listener already holds ussdkRetCode 1 when next reads it, before started
 * fetches the Intent.
 */
package com.tencent.ussdk.android.friend.taptap;

import static com.taptap.sdk.share.TapTapShareBuilder.ACTION_SHARE;
import static com.taptap.sdk.share.TapTapShareBuilder.EXTRA_CLIENT_ID;
import static com.taptap.sdk.share.TapTapShareBuilder.EXTRA_CONTENTS;
import static com.taptap.sdk.share.TapTapShareBuilder.EXTRA_IMAGES;
import static com.taptap.sdk.share.TapTapShareBuilder.EXTRA_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.tencent.ussdk.android.api.relation.ShareTestBase;
import com.tencent.ussdk.android.api.relation.USSDKFriend;
import com.tencent.ussdk.android.api.relation.USSDKFriendReqInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TapTapFriendTest extends ShareTestBase {

    @Test
    public void sharesTextWithTheLinkToTapTap() throws Exception {
        // The installed version is given as a version-name string here.
        install("com.taptap", "2.80.0");
        USSDKFriendReqInfo info = request(1, "New high score", null, null, null);
        info.content = "Beat me";
        info.link = "https://game/score/1";
        USSDKFriend.share("TapTap", info, listener);

        assertEquals(1, next().ussdkRetCode);
        Intent toTapTap = started();
        assertEquals(ACTION_SHARE, toTapTap.getAction());
        assertEquals("com.taptap", toTapTap.getPackage());
        assertEquals("New high score", toTapTap.getStringExtra(EXTRA_TITLE));
        // Contents joins content and link with a newline; the client id comes from the manifest
        // meta-data, not from the request.
        assertEquals("Beat me\nhttps://game/score/1", toTapTap.getStringExtra(EXTRA_CONTENTS));
        assertEquals("taptap_game_client_id", toTapTap.getStringExtra(EXTRA_CLIENT_ID));
    }

    @Test
    public void sharesAtMostNineImagesAsGrantedContentUris() throws Exception {
        install("com.taptap", "2.80.0");
        List<String> paths = new ArrayList<>();
        // Ten images are offered so the cut to nine shows: the tenth, shot9.png, is dropped.
        for (int i = 0; i < 10; i++) {
            paths.add(file("shot" + i + ".png"));
        }
        USSDKFriendReqInfo info = request(5, "Shots", String.join(",", paths), null, null);
        info.content = "Look";
        info.link = "https://game/shots";
        USSDKFriend.share("TapTap", info, listener);

        assertEquals(1, next().ussdkRetCode);
        Intent toTapTap = started();
        ArrayList<Uri> images = toTapTap.getParcelableArrayListExtra(EXTRA_IMAGES);
        assertEquals(9, images.size());
        assertEquals("Look\nhttps://game/shots", toTapTap.getStringExtra(EXTRA_CONTENTS));
        // Index 8 is shot8.png, copied under ussdk_media and exposed through the TapTap file
        // provider authority.
        assertEquals("content://com.Calranor.JustDanceMobile.taptap.fileprovider/ussdk_media/shot8.png", images.get(8).toString());
        // All nine URIs are also placed in ClipData, and the read flag on the Intent grants access
        // to them.
        assertEquals(9, toTapTap.getClipData().getItemCount());
        assertTrue((toTapTap.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void answersMissingAppAndFailedDownload() throws Exception {
        // With no app installed the share answers 15; once the app is installed, a local image
        // path that does not exist answers 21.
        USSDKFriend.share("TapTap", request(1, "t", null, null, null), listener);
        assertEquals(15, next().ussdkRetCode);
        install("com.taptap", "2.80.0");
        USSDKFriend.share("TapTap", request(5, "t", "/no/such.png", null, null), listener);
        assertEquals(21, next().ussdkRetCode);
    }
}

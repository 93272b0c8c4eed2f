/*
 * Runs the USSDKFriend facade through ShareTestBase. Each call picks a channel by name, and its
 * result reaches the shared listener, where next() reads results in order. The tests check the
 * codes each channel answers by call and type, lookups through getChannel, the sdk_sceneId each
 * call writes back into its request, templates the server supplies by modeId, and the reports the
 * server receives. Some calls go through the Friend script class so that report names come from
 * its frames.
 */
package com.tencent.ussdk.android.api.relation;

import static com.taptap.sdk.share.TapTapShareBuilder.EXTRA_CONTENTS;
import static com.taptap.sdk.share.TapTapShareBuilder.EXTRA_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.tencent.ussdk.android.api.common.USSDKFriendInfo;
import com.tencent.ussdk.android.api.config.USSDKConfig;
import com.tencent.ussdk.android.base.interfaces.IAppAvailable;
import com.tencent.ussdk.android.tools.InnerStat;
import com.tencent.ussdk.android.tools.net.HttpClient;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class USSDKFriendTest extends ShareTestBase {

    @Test
    public void channelsAnswerWhatTheySupportAndWhoTheyAre() throws Exception {
        for (String channel : new String[] {"Bilibili", "Douyin", "TapTap"}) {
            USSDKFriend.invite(channel, request(1, "t", null, null, null), listener);
            // Every one of the three channels answers invite with code 7.
            assertEquals(7, next().ussdkRetCode);
        }
        USSDKFriend.sendMessage("TapTap", request(1, "t", null, null, null), listener);
        assertEquals(7, next().ussdkRetCode);
        USSDKFriend.share("Line", request(1, "t", null, null, null), listener);
        assertEquals(7, next().ussdkRetCode);

        IAppAvailable bilibili = (IAppAvailable) USSDKFriend.getChannel("Bilibili");
        assertFalse(bilibili.isApplicationInstalled());
        // Installing the package with versionName 7.60.0 flips the same channel object to
        // supported; the check reads the installed package at call time.
        install("tv.danmaku.bili", "7.60.0");
        assertTrue(bilibili.isApplicationSupported());
        assertFalse(((IAppAvailable) USSDKFriend.getChannel("TapTap")).isApplicationInstalled());

        // The channel ids come in three forms: a value, an empty string and null.
        assertEquals("taptap", USSDKFriend.getChannel("TapTap").getChannelId());
        assertEquals("", USSDKFriend.getChannel("Bilibili").getChannelId());
        assertNull(USSDKFriend.getChannel("Douyin").getChannelId());

        // Each row gives the channel, the call, the request type and the sdk_sceneId the call must
        // write into the request. In the last row the TapTap send with type 5 writes "".
        String[][] scenes = {{"Douyin", "share", "9", "12"}, {"Douyin", "share", "5", "13"}, {"Douyin", "send", "7", "14"},
                {"Douyin", "send", "3", "15"}, {"Douyin", "send", "5", "16"}, {"Bilibili", "share", "9", "42"},
                {"TapTap", "share", "1", "52"}, {"TapTap", "share", "5", "53"}, {"TapTap", "send", "5", ""}};
        for (String[] scene : scenes) {
            USSDKFriendReqInfo info = request(Integer.parseInt(scene[2]), "t", null, null, null);
            if (scene[1].equals("share")) {
                USSDKFriend.share(scene[0], info, listener);
            } else {
                USSDKFriend.sendMessage(scene[0], info, listener);
            }
            // Only Bilibili is installed, so most of these calls fail. next() still consumes each
            // result so the following row reads its own. The scene id is written even when the
            // call fails.
            next();
            assertEquals(scene[0] + " " + scene[1] + " " + scene[2], scene[3], info.sdk_sceneId);
        }
    }

    @Test
    public void aTemplateFromTheServerFillsTheShare() throws Exception {
        install("com.taptap", "2.80.0");
        // A template stored on the server under "11", channel "taptap" and mode "weekly"; modeId
        // on the request selects it.
        server.putTemplate("11", "taptap", "weekly", new JSONObject().put("title", "Weekly dance").put("content", "Join in")
                .put("thumb_path", "").put("extra_json", "{}"));
        USSDKFriendReqInfo info = request(1, "mine", "/not/used.png", null, null);
        info.modeId = "weekly";
        USSDKFriend.share("TapTap", info, listener);

        assertEquals(1, next().ussdkRetCode);
        Intent toTapTap = started();
        assertEquals("Weekly dance", toTapTap.getStringExtra(EXTRA_TITLE));
        assertEquals("Join in", toTapTap.getStringExtra(EXTRA_CONTENTS));
        // The empty thumb_path clears the request's own image path and extra_json replaces its
        // extraJson, so template fields are written back into the caller's request object.
        assertNull(info.imagePath);
        assertEquals("{}", info.extraJson);

        info.modeId = "monthly";
        USSDKFriend.share("TapTap", info, listener);
        // A modeId with no template answers 5; with an empty server URL the same request answers
        // 4.
        assertEquals(5, next().ussdkRetCode);
        USSDKConfig.set(HttpClient.SERVER_URL, "");
        USSDKFriend.share("TapTap", info, listener);
        assertEquals(4, next().ussdkRetCode);
    }

    @Test
    public void aKwaiVideoFromTheTemplateGivesTheSceneIdToTheShareAndItsEndReport() throws Exception {
        // Installed by version code alone; versionName stays null.
        install("com.smile.gifmaker", 20000);
        server.putTemplate("11", "kwai", "clip", new JSONObject().put("title", "Clip").put("video_path", file("v.mp4")));
        USSDKFriendReqInfo info = request(9);
        info.modeId = "clip";
        Friend.share("Kwai", info, listener);
        Intent sent = started();
        // Polls up to 100 times, 50 ms apart, idling the main looper each time, because the
        // template fetch finishes on another thread before the Kwai intent is started.
        for (int i = 0; sent == null && i < 100; i++, sent = started()) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("SingleVideoPublish", sent.getStringExtra("kwai_command"));
        assertEquals("26", info.sdk_sceneId);
        // The reply goes to the entry that the request named, with error code 1, which the
        // listener receives as code 1.
        answer(sent, 1, null);
        assertEquals(1, next().ussdkRetCode);
        assertEquals("26", reportsByAction(2).get("3").getString("sdk_sceneid"));
    }

    /**
     * Polls the server's reports up to 100 times, 50 ms apart, keyed by action. A later report
     * with the same action replaces an earlier one, and the assertion requires exactly count
     * distinct actions.
     */
    private Map<String, JSONObject> reportsByAction(int count) throws Exception {
        Map<String, JSONObject> byAction = new HashMap<>();
        for (int i = 0; i < 100 && byAction.size() < count; i++) {
            Thread.sleep(50);
            for (JSONObject report : server.reports()) {
                byAction.put(report.getString("action"), report);
            }
        }
        assertEquals(count, byAction.size());
        return byAction;
    }

    @Test
    public void reportsInitAndTheBeginAndEndOfEachShareAndSend() throws Exception {
        // Clearing the static flag lets the second initialize send its start report again (action
        // "5" here, the one carrying pkg and sdk_ver).
        Field reported = InnerStat.Builder.class.getDeclaredField("sAppStartReported");
        reported.setAccessible(true);
        reported.set(null, false);
        USSDKFriend.initialize(activity);
        install("com.taptap", "2.80.0");
        USSDKFriendReqInfo info = request(1, "t", null, null, null);
        info.sceneId = "lobby";
        Friend.share("TapTap", info, listener);
        assertEquals(1, next().ussdkRetCode);
        Friend.sendMessage("TapTap", request(1, "t", null, null, null), listener);
        assertEquals(7, next().ussdkRetCode);

        // Five distinct actions arrive: "5", the share's "1", "2" and "3", and the send's "7".
        Map<String, JSONObject> reports = reportsByAction(5);
        assertEquals("0", reports.get("5").getString("sdk_sceneid"));
        assertEquals("com.Calranor.JustDanceMobile", reports.get("5").getString("pkg"));
        assertEquals("1.2.0", reports.get("5").getString("sdk_ver"));
        JSONObject shareBegin = reports.get("1");
        assertEquals("taptap", shareBegin.getString("channel"));
        assertEquals("lobby", shareBegin.getString("sceneid"));
        assertEquals("52", shareBegin.getString("sdk_sceneid"));
        assertEquals("openid-1", shareBegin.getString("openid"));
        // The begin report ("1") has no ret_code; the end report ("3") has ret_code "1".
        assertFalse(shareBegin.has("ret_code"));
        assertEquals("1", reports.get("3").getString("ret_code"));
        assertEquals("1", reports.get("3").getString("sharetype"));
        assertTrue(reports.containsKey("2"));
        assertEquals("7", reports.get("7").getString("ret_code"));
        assertEquals(reports.get("5").getString("session_id"), reports.get("7").getString("session_id"));
    }

    @Test
    public void friendListResultIsReadFromItsJson() throws Exception {
        // Built from a JSON string, the result reads its code and message, and each element of
        // "data" becomes a USSDKFriendInfo. Built from a JSONObject with no "data", the list stays
        // null, not empty.
        USSDKFriendListResult list = new USSDKFriendListResult("{\"ussdkRetCode\":1,\"thirdRetMsg\":\"ok\",\"data\":[{},{}]}");
        assertEquals(1, list.ussdkRetCode);
        assertEquals("ok", list.thirdRetMsg);
        assertEquals(2, list.sameGameFriendList.size());
        assertTrue(list.sameGameFriendList.get(1) instanceof USSDKFriendInfo);
        assertNull(new USSDKFriendListResult(new JSONObject()).sameGameFriendList);
    }
}

package com.tencent.ussdk.android.api.relation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.kwai.opensdk.sdk.openapi.KwaiResponseActivity;
import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.api.config.USSDKConfig;
import com.tencent.ussdk.android.friend.douyin.DouYinEntryActivity;
import com.tencent.ussdk.android.friend.douyin.DouyinFriend;
import com.tencent.ussdk.android.friend.taptap.TapTapFriend;
import com.tencent.ussdk.android.tools.net.HttpClient;
import com.tencent.ussdk.server.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A game Activity that initialized the share SDK, the stand-in game server, apps to share to, media
 * files, and the results a listener got.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShareTestBase {
    /** The game's Activity; it records the read grants that the channels give through it. */
    public static class GameActivity extends Activity {
        public final List<String> grants = new ArrayList<>();

        @Override
        public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
            grants.add(toPackage + " " + uri);
        }
    }

    protected GameActivity activity;
    protected GameServer server;
    protected final List<USSDKResult> results = Collections.synchronizedList(new ArrayList<>());
    protected final USSDKResultListener<USSDKResult> listener = results::add;
    private int read;

    @Before
    public void startGame() throws Exception {
        server = new GameServer(0);
        USSDKConfig.set(HttpClient.SERVER_URL, server.url());
        // The SDK keeps these once per process; each test is a new process here.
        DouYinEntryActivity.mDouyinApi = null;
        DouyinFriend.mDouyinApi = null;
        TapTapFriend.isInitialized = false;
        // FileProvider keeps the folders it first read for an authority, while each test has app folders of its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        USSDKFriend.initialize(activity);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void install(String pkg, String versionName) {
        install(pkg, versionName, 1);
    }

    protected void install(String pkg, long versionCode) {
        install(pkg, null, versionCode);
    }

    private void install(String pkg, String versionName, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = versionName;
        info.setLongVersionCode(versionCode);
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    protected static USSDKFriendReqInfo request(int type) {
        USSDKFriendReqInfo info = new USSDKFriendReqInfo();
        info.type = type;
        info.user = "openid-1";
        return info;
    }

    protected static USSDKFriendReqInfo request(int type, String title, String imagePath, String videoPath, String extraJson) {
        USSDKFriendReqInfo info = request(type);
        info.title = title;
        info.imagePath = imagePath;
        info.videoPath = videoPath;
        info.extraJson = extraJson;
        return info;
    }

    /** The next result not read yet, waiting for worker threads and the main looper. */
    protected USSDKResult next() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (results.size() > read) {
                return results.get(read++);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no result");
    }

    protected USSDKResult last() {
        return results.get(results.size() - 1);
    }

    /** The codes the listener got, in order, with no app started. */
    protected void assertCodes(int... expected) {
        int[] codes = new int[results.size()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = results.get(i).ussdkRetCode;
        }
        assertArrayEquals(expected, codes);
        assertNull(started());
    }

    /** The next Activity that the game or the SDK started, or null. */
    protected Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The Kwai app answers by starting the entry that the request named. */
    protected void answer(Intent sent, int errorCode, String errorMsg) {
        Intent reply = new Intent().setClassName(sent.getStringExtra("kwai_caller_package"), sent.getStringExtra("kwai_caller_entry"))
                .putExtra("kwai_session_id", sent.getStringExtra("kwai_session_id"))
                .putExtra("kwai_error_code", errorCode).putExtra("kwai_error_msg", errorMsg);
        assertEquals(KwaiResponseActivity.class.getName(), reply.getComponent().getClassName());
        Robolectric.buildActivity(KwaiResponseActivity.class, reply).create();
    }

    /** A small PNG in the app's files, outside the share cache, as a game would name it. */
    protected String file(String name) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }
}

package com.tencent.ussdk.android.api.relation;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A game Activity that initialized the share SDK, the stand-in game server, and the results a listener got. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShareTestBase {
    protected Activity activity;
    protected GameServer server;
    protected final BlockingQueue<USSDKResult> results = new LinkedBlockingQueue<>();
    protected final USSDKResultListener<USSDKResult> listener = results::add;

    @Before
    public void startGame() throws IOException {
        server = new GameServer(0);
        USSDKConfig.set(HttpClient.SERVER_URL, server.url());
        // The SDK keeps these once per process; each test is a new process here.
        DouYinEntryActivity.mDouyinApi = null;
        DouyinFriend.mDouyinApi = null;
        TapTapFriend.isInitialized = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        USSDKFriend.initialize(activity);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void install(String pkg, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    protected static USSDKFriendReqInfo request(int type, String title, String imagePath, String videoPath, String extraJson) {
        USSDKFriendReqInfo info = new USSDKFriendReqInfo();
        info.type = type;
        info.user = "openid-1";
        info.title = title;
        info.imagePath = imagePath;
        info.videoPath = videoPath;
        info.extraJson = extraJson;
        return info;
    }

    /** The next result, waiting for worker threads and the main looper. */
    protected USSDKResult next() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            USSDKResult result = results.poll(50, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("no result");
    }

    protected Intent startedIntent() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    protected File media(String name, int size) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }
}

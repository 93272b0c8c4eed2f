package com.tencent.ussdk.android.friend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.relation.USSDKFriend;
import com.tencent.ussdk.android.api.relation.USSDKFriendReqInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the channel tests share: the game's Activity initialised as a game does, apps to share to, media files. */
public abstract class ChannelTestSupport {
    /** The game's Activity; it records the read grants that the channels give through it. */
    public static class GameActivity extends Activity {
        public final List<String> grants = new ArrayList<>();

        @Override
        public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
            grants.add(toPackage + " " + uri);
        }
    }

    protected GameActivity activity;
    protected final List<USSDKResult> results = new ArrayList<>();

    @Before
    public void initializeAsTheGameDoes() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        USSDKFriend.initialize(activity);
    }

    /** Each test has app folders of its own, while FileProvider keeps the folders it first read for an authority. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    protected void install(String pkg, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(versionCode);
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** A small PNG in the app's files, outside the share cache, as a game would name it. */
    protected String file(String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    protected static USSDKFriendReqInfo request(int type) {
        USSDKFriendReqInfo info = new USSDKFriendReqInfo();
        info.type = type;
        return info;
    }

    protected Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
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

    protected USSDKResult last() {
        return results.get(results.size() - 1);
    }
}

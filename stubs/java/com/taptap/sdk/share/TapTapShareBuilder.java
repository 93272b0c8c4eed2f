// Stand-in for the TapTap SDK, which no registry serves: only the members the share SDK calls.
package com.taptap.sdk.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.taptap.sdk.core.TapTapSdk;

import java.util.ArrayList;

/**
 * Builds a post for the TapTap app. The built share starts TapTap with an Intent carrying the
 * title, contents, fail URL, client id and the image URIs (granted for reading through ClipData).
 */
public class TapTapShareBuilder {
    public static final String TAPTAP_PACKAGE = "com.taptap";
    public static final String ACTION_SHARE = "com.taptap.sdk.action.SHARE";
    public static final String EXTRA_TITLE = "taptap.share.title";
    public static final String EXTRA_CONTENTS = "taptap.share.contents";
    public static final String EXTRA_FAIL_URL = "taptap.share.fail_url";
    public static final String EXTRA_CLIENT_ID = "taptap.share.client_id";
    public static final String EXTRA_IMAGES = "taptap.share.images";
    /** share() answers: started, TapTap missing, TapTap could not be started. */
    public static final int RESULT_OK = 0;
    public static final int RESULT_NOT_INSTALLED = -1;
    public static final int RESULT_START_FAILED = -2;

    private final Intent mIntent = new Intent(ACTION_SHARE).setPackage(TAPTAP_PACKAGE);

    public TapTapShareBuilder addTitle(String title) {
        mIntent.putExtra(EXTRA_TITLE, title);
        return this;
    }

    public TapTapShareBuilder addContents(String contents) {
        mIntent.putExtra(EXTRA_CONTENTS, contents);
        return this;
    }

    public TapTapShareBuilder addFailUrl(String failUrl) {
        mIntent.putExtra(EXTRA_FAIL_URL, failUrl);
        return this;
    }

    public TapTapShareBuilder addFooterImageUrls(ArrayList<Uri> images) {
        mIntent.putParcelableArrayListExtra(EXTRA_IMAGES, images);
        for (Uri image : images) {
            if (mIntent.getClipData() == null) {
                mIntent.setClipData(ClipData.newRawUri(null, image));
            } else {
                mIntent.getClipData().addItem(new ClipData.Item(image));
            }
        }
        mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return this;
    }

    public TapShare build() {
        return new TapShare(new Intent(mIntent));
    }

    public static class TapShare {
        private final Intent mIntent;

        TapShare(Intent intent) {
            mIntent = intent;
        }

        public int share(Activity activity) {
            try {
                activity.getPackageManager().getPackageInfo(TAPTAP_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return RESULT_NOT_INSTALLED;
            }
            if (TapTapSdk.getOptions() != null) {
                mIntent.putExtra(EXTRA_CLIENT_ID, TapTapSdk.getOptions().clientId);
            }
            try {
                activity.startActivity(mIntent);
                return RESULT_OK;
            } catch (RuntimeException e) {
                return RESULT_START_FAILED;
            }
        }
    }
}

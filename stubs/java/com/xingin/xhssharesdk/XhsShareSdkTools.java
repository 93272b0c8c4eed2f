// Stand-in for the XHS share SDK (com.xingin.xhssharesdk:XhsShareSdk, not served by Maven Central): answers whether
// the installed XHS app can take a note.
package com.xingin.xhssharesdk;

import android.content.Context;
import android.content.pm.PackageManager;

import com.xingin.xhssharesdk.model.other.VersionCheckResult;

public class XhsShareSdkTools {
    /** The lowest XHS app build that takes shared notes (this stand-in's threshold). */
    public static final long SHARE_NOTE_MIN_VERSION_CODE = 7000000;

    public static String getXhsPackageName() {
        return "com.xingin.xhs";
    }

    /** 0 when the note can be shared, -1 when the app is missing, -2 when it is too old. */
    public static VersionCheckResult isSupportShareNote(Context context) {
        try {
            long version = context.getPackageManager().getPackageInfo(getXhsPackageName(), 0).getLongVersionCode();
            return new VersionCheckResult(version >= SHARE_NOTE_MIN_VERSION_CODE ? 0 : -2);
        } catch (PackageManager.NameNotFoundException e) {
            return new VersionCheckResult(-1);
        }
    }
}

/*
 * Uses the package manager for two lookups: whether a package is installed, and this app's own
 * version name.
 */
package com.tencent.ussdk.android.tools;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Package lookups on this device.
 */
public class DeviceUtils {

	public static boolean isAppInstalled(Context ctx, String pkg) {
		try {
			ctx.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String getAppVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A failed lookup of the app's own package gives an empty version instead of an
			// exception.
			return "";
		}
	}
}

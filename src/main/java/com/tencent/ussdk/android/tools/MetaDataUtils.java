/*
 * Reads typed values from the manifest meta-data of the application or of an activity. A null
 * context is first replaced by USSDKContext's application context. The caller's default is
 * returned when no context, package manager, meta-data bundle or matching key is available. Any
 * lookup exception is logged as a warning and also yields the default.
 */
package com.tencent.ussdk.android.tools;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;

import com.tencent.ussdk.android.tools.log.IMLogger;

public class MetaDataUtils {

	public static String readFromApplication(Context ctx, String name, String defVal) {
		if (ctx == null) {
			ctx = USSDKContext.getAppContext();
		}

		if (ctx == null) {
			return defVal;
		}

		PackageManager pm = ctx.getPackageManager();
		if (pm != null) {
			try {
				PackageItemInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo.metaData != null) {
					// Bundle.getString with a default returns defVal when the key is absent, so a
					// missing entry leaves the default unchanged.
					defVal = appInfo.metaData.getString(name, defVal);
				}
			} catch (Exception e) {
				IMLogger.w(e.getMessage());
			}
		}

		return defVal;
	}


	public static boolean readFromApplication(Context ctx, String name, boolean defVal) {
		if (ctx == null) {
			ctx = USSDKContext.getAppContext();
		}

		if (ctx == null) {
			return defVal;
		}

		PackageManager pm = ctx.getPackageManager();
		if (pm != null) {
			try {
				PackageItemInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo.metaData != null) {
					defVal = appInfo.metaData.getBoolean(name, defVal);
				}
			} catch (Exception e) {
				IMLogger.w(e.getMessage());
			}
		}

		return defVal;
	}


	public static int readFromApplication(Context ctx, String name, int defVal) {
		if (ctx == null) {
			ctx = USSDKContext.getAppContext();
		}

		if (ctx == null) {
			return defVal;
		}

		PackageManager pm = ctx.getPackageManager();
		if (pm != null) {
			try {
				PackageItemInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
				if (appInfo.metaData != null) {
					// Bundle.getInt returns defVal when the key is missing or holds a value that
					// is not an int.
					defVal = appInfo.metaData.getInt(name, defVal);
				}
			} catch (Exception e) {
				IMLogger.w(e.getMessage());
			}
		}

		return defVal;
	}


	public static String readFromActivity(Context ctx, String name, String defVal) {
		if (ctx == null) {
			ctx = USSDKContext.getAppContext();
		}

		if (ctx == null) {
			return defVal;
		}

		PackageManager pm = ctx.getPackageManager();

		// Only an Activity context has component meta-data to read. For any other context the
		// default is returned unchanged.
		if (ctx instanceof Activity) {
			ComponentName componentName = ((Activity) ctx).getComponentName();

			try {
				PackageItemInfo act = pm.getActivityInfo(componentName, PackageManager.GET_META_DATA);
				if (act.metaData != null) {
					defVal = act.metaData.getString(name, defVal);
				}
			} catch (Exception e) {
				IMLogger.w(e.getMessage());
			}
		}

		return defVal;
	}

}

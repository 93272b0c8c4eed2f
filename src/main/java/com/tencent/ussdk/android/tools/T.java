package com.tencent.ussdk.android.tools;

import android.app.Activity;

import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.tools.log.IMLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared state and small helpers of the SDK.
 */
public class T {

	/**
	 * The game's current Activity, set by the init step. Channels start the target apps from it.
	 */
	public static Activity mGlobalActivityUpToDate;

	public static boolean ckIsEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * The key's value as text (a nested object or array as its JSON text), or "" when the key is
	 * missing or null or the JSON cannot be read.
	 */
	public static String getJsonString(String json, String key) {
		Object value = parse(json).opt(key);
		return value == null || value == JSONObject.NULL ? "" : value.toString();
	}

	public static int getJsonInt(String json, String key) {
		return parse(json).optInt(key);
	}

	public static boolean getJsonBoolean(String json, String key) {
		return parse(json).optBoolean(key);
	}

	public static JSONArray getArrayFromJson(String json, String key) {
		return parse(json).optJSONArray(key);
	}

	/**
	 * An empty object for a null, empty or malformed text.
	 */
	private static JSONObject parse(String json) {
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	public static class HelperLog {

		/**
		 * Logs one line for a result that is not 1 (ok).
		 */
		public static void resultCheck(String channel, USSDKResult result) {
			if (result == null || result.ussdkRetCode != 1) {
				IMLogger.w("[" + channel + "] call did not succeed: " + result);
			}
		}
	}
}

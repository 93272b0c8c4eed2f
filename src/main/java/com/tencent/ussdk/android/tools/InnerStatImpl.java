/*
 * Turns the merged property maps from InnerStat into JSON payloads and posts each one to the
 * report endpoint on its own thread. Init reports carry device, app and session details. Monitor
 * reports are sent only for events named "friend-<channel>-<page>" whose page and stage map to an
 * action code. End-stage monitor reports also carry the duration and return codes.
 */
package com.tencent.ussdk.android.tools;

import com.tencent.ussdk.android.tools.log.IMLogger;
import com.tencent.ussdk.android.tools.net.HttpClient;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class InnerStatImpl {

	private static final String USSDK_REPORT_API = "/api/v1/sdk/report";

	private static final String ACTION_SHARE = "1";
	private static final String ACTION_SEND = "2";
	private static final String ACTION_SHARE_SUCCESS = "3";
	private static final String ACTION_SEND_SUCCESS = "4";
	private static final String ACTION_INIT = "5";
	private static final String ACTION_SHARE_FAIL = "6";
	private static final String ACTION_SEND_FAIL = "7";

	static void report(String type, final Map<String,String> prop) {
		// A null type, or any type other than init or monitor, is dropped. A JSON error is only
		// logged, and nothing is sent.
		if (type == null) {
			return;
		}

		try {
			if (InnerStat.TYPE_INIT.equals(type)) {

				reportInit(prop);

			} else if (InnerStat.TYPE_MONITOR.equals(type)) {

				reportMonitor(prop);
			}
		} catch (Exception e) {
			IMLogger.w("inner report failed: " + e.getMessage());
		}
	}

	private static void reportInit(final Map<String,String> prop) throws JSONException {

		final JSONObject jsonObject = new JSONObject();

		// Android's JSONObject removes a key when it is given a null value, so a missing gid
		// leaves gameid out of the payload.
		jsonObject.put("gameid", prop.get("gid"));
		jsonObject.put("sdk_sceneid", getOrEmpty(prop, "sdk_sceneId"));
		jsonObject.put("openid", getOrEmpty(prop, "openId"));

		jsonObject.put("action", ACTION_INIT);

		jsonObject.put("platid", "1");

		jsonObject.put("device_model", InnerStat.getDeviceModel());
		jsonObject.put("os_ver", InnerStat.getAndroidVersion());
		jsonObject.put("sdk_ver", InnerStat.getSdkVersion());
		jsonObject.put("app_ver", InnerStat.getAppVersion());

		jsonObject.put("pkg", InnerStat.getAppPackage());

		jsonObject.put("session_id", InnerStat.getSessionId());
		jsonObject.put("timestamp", System.currentTimeMillis());

		sendApiRequest(jsonObject.toString());
	}

	private static void reportMonitor(final Map<String,String> prop) throws JSONException {
		String event = getOrEmpty(prop, "event");
		if (event.isEmpty()) {
			return;
		}

		// The event name must split into exactly three parts, so a channel containing "-" is
		// dropped. For "friend-ussdk-share" the channel is "ussdk" and the page is "share".
		String[] eventFields = event.split("-");
		if (eventFields.length != 3) {
			return;
		}

		if (!"friend".equals(eventFields[0])) {
			return;
		}

		String channel = eventFields[1];
		String pageName = eventFields[2];
		String stage = getOrEmpty(prop, "stage");

		// Any page other than share and sendmessage, or any stage other than begin and end, yields
		// null, and the event is not sent.
		String action = resolveAction(pageName, stage, prop);
		if (action == null) {
			return;
		}

		// This is the JSON string built from the builder's extra properties, or "" when none were
		// set.
		String extra = getOrEmpty(prop, "extra");
		String sceneId = T.getJsonString(extra, "sceneId");
		String sdkSceneId = T.getJsonString(extra, "sdk_sceneId");
		String shareType = T.getJsonString(extra, "shareType");

		final JSONObject jsonObject = new JSONObject();

		jsonObject.put("gameid", prop.get("gid"));
		jsonObject.put("sceneid", sceneId);
		jsonObject.put("sdk_sceneid", sdkSceneId);

		jsonObject.put("channel", channel);
		jsonObject.put("action", action);

		jsonObject.put("openid", getOrEmpty(prop, "openId"));
		jsonObject.put("sharetype", shareType);

		jsonObject.put("platid", "1");

		jsonObject.put("device_model", InnerStat.getDeviceModel());
		jsonObject.put("os_ver", InnerStat.getAndroidVersion());
		jsonObject.put("sdk_ver", InnerStat.getSdkVersion());
		jsonObject.put("app_ver", InnerStat.getAppVersion());

		jsonObject.put("session_id", InnerStat.getSessionId());
		jsonObject.put("timestamp", System.currentTimeMillis());

		if ("end".equals(stage)) {
			// duration:耗时
			jsonObject.put("duration", getOrEmpty(prop, "duration"));

			jsonObject.put("ret_code", getOrEmpty(prop, "ret_code"));
			jsonObject.put("third_ret_code", getOrEmpty(prop, "third_ret_code"));

			jsonObject.put("ret_msg", getOrEmpty(prop, "ret_msg"));
		}

		sendApiRequest(jsonObject.toString());
	}

	/**
	 * For the begin stage, share maps to "1" and sendmessage to "2". For the end stage, code "1"
	 * gives "3" or "4", and any other code gives "6" or "7". So a share that ends with code 0
	 * reports action "6".
	 */
	private static String resolveAction(String pageName, String stage, final Map<String,String> prop) {

		if ("begin".equals(stage)) {

			if ("share".equals(pageName)) {
				return ACTION_SHARE;
			} else if ("sendmessage".equals(pageName)) {
				return ACTION_SEND;
			}

		} else if ("end".equals(stage)) {

			String code = getOrEmpty(prop, "code");
			boolean isOk = String.valueOf(1).equals(code);

			if ("share".equals(pageName)) {
				return (isOk ? ACTION_SHARE_SUCCESS : ACTION_SHARE_FAIL);

			} else if ("sendmessage".equals(pageName)) {
				return (isOk ? ACTION_SEND_SUCCESS : ACTION_SEND_FAIL);
			}
		}

		return null;
	}

	private static void sendApiRequest(final String post) {

		// Each report starts a new thread and returns at once, with no retry. The response is
		// logged at debug level and failures at error level.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					IMLogger.d("inner report response: " + HttpClient.post(USSDK_REPORT_API, post));

				} catch (Exception e) {
					IMLogger.e("inner report failed: " + e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Missing keys read as "", so the payload fields filled through this method are never null.
	 */
	private static String getOrEmpty(Map<String,String> prop, String key) {
		String value = prop.get(key);
		return (value == null) ? "" : value;
	}
}

/*
 * Sends SDK telemetry. The first Builder constructed in the process stores device and app details
 * in static fields and sends one init report. InnerStat instances wrap result listeners: each
 * wrapped call sends a "begin" monitor report when it is wrapped, and an "end" report with result
 * codes and elapsed time when its result arrives. Every report goes through buildAndReport, which
 * merges the builder's properties, per-call properties, game id, open id and extra JSON into one
 * map. InnerStatImpl then picks the payload by that map's "type" key.
 */
package com.tencent.ussdk.android.tools;

import android.content.Context;
import android.os.Build;

import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.api.config.USSDKConfig;
import com.tencent.ussdk.android.tools.log.IMLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InnerStat {

	public static final int DEPTH_PLUGIN_CALL_STAT_DIRECTLY = 4;

	public static final int DEPTH_BASE_OF_PLUGIN_CALL_STAT = 5;

	private final Builder mBuilder;

	/**
	 * Created once when the class loads, so every report from this process carries the same
	 * session id.
	 */
	private static final String sSessionId = UUID.randomUUID().toString().replace("-", "");

	/**
	 * These stay empty until the first Builder is constructed, when reportOnceAtAppStart fills
	 * them along with the app version and package.
	 */
	private static String sDeviceModel = "";
	private static String sAndroidVersion = "";

	static String getDeviceModel() {
		return sDeviceModel;
	}
	static String getAndroidVersion() {
		return sAndroidVersion;
	}
	static String getSessionId() {
		return sSessionId;
	}

	static final String TYPE_INIT = "init";
	static final String TYPE_MONITOR = "monitor";

	static String getSdkVersion() {
		return "1.2.0";
	}

	private static String sAppVersion = "";
	private static String sAppPackage = "";

	static String getAppVersion() {
		return sAppVersion;
	}

	static String getAppPackage() {
		return sAppPackage;
	}

	/**
	 * The builder itself is kept, not copied, so setters called on it after create() change what
	 * this instance reports.
	 */
	private InnerStat(final Builder builder) {
		mBuilder = builder;
	}

	/**
	 * Builds the event name from the calling frame: the class simple name with its first "USSDK"
	 * removed, then shareType (or "ussdk" when null), then the method name, joined with "-" and
	 * lowercased. A call from method share in class USSDKFriend with a null shareType gives
	 * "friend-ussdk-share", the three-part form InnerStatImpl requires.
	 */
	public <D extends USSDKResult> USSDKResultListener<D> proxyListener4EventReport(final String shareType, final USSDKResultListener<D> listener) {
		// index 3 is the caller of this method
		final StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
		String clsName = caller.getClassName().substring(caller.getClassName().lastIndexOf(".") + 1).replaceFirst("USSDK", "");
		return this.proxyListener4EventReport(shareType, listener, (clsName + "-" + (shareType == null ? "ussdk" : shareType) + "-" + caller.getMethodName()).toLowerCase(Locale.US));
	}

	public <D extends USSDKResult> USSDKResultListener<D> proxyListener4EventReport(final String shareType, final USSDKResultListener<D> listener, final String eventName) {
		// A null listener gets no reports at all. Otherwise the begin report is sent at once, and
		// the duration is measured from this call.
		if (listener == null) {
			return null;
		}

		beginReport(eventName);

		final long beginTime = System.currentTimeMillis();

		return new USSDKResultListener<D>() {
			@Override
			public void onResult(final D d) {
				// The end report is sent before the caller's listener runs, so an exception thrown
				// by the listener cannot suppress it.
				endReport(eventName, d, System.currentTimeMillis() - beginTime);
				listener.onResult(d);
				showResultHelpLog(shareType, d);
			}
		};
	}

	/**
	 * With no per-call properties, the type comes only from the builder's inner properties.
	 * Without them the type is null and InnerStatImpl sends nothing.
	 */
	public void reportEvent() {
		buildAndReport(null);
	}

	private void beginReport(final String eventName) {

		final Map<String,String> prop = new HashMap<String, String>();
		prop.put("type", TYPE_MONITOR);
		prop.put("event", eventName);
		prop.put("stage", "begin");
		prop.put("code", String.valueOf(1));

		buildAndReport(prop);
	}

	private void endReport(final String eventName, final USSDKResult d, final long duration) {

		final Map<String,String> prop = new HashMap<String, String>();
		prop.put("type", TYPE_MONITOR);
		prop.put("event", eventName);
		prop.put("stage", "end");
		// A null result is reported with code 0. InnerStatImpl counts only code "1" as success, so
		// a null result is a failure.
		prop.put("code", String.valueOf(d == null ? 0 : d.ussdkRetCode));
		prop.put("duration", String.valueOf(duration));

		if (d != null) {
			prop.put("ret_code", String.valueOf(d.ussdkRetCode));
			prop.put("third_ret_code", String.valueOf(d.thirdRetCode));

			String sMsg = d.thirdRetMsg;
			if (sMsg != null && sMsg.length() > 200) {
				sMsg = sMsg.substring(0, 200);
			}
			prop.put("ret_msg", (sMsg == null ? "" : sMsg));
		}

		buildAndReport(prop);
	}

	private void buildAndReport(final Map<String,String> prop) {

		try {

			// Inner properties go in first, so per-call entries with the same key override them.
			// The gid, openId and extra entries are added only when still absent.
			final Map<String, String> finalProp = new HashMap<String, String>();

			if (mBuilder.mInnerProp != null) {
				finalProp.putAll(mBuilder.mInnerProp);
			}
			if (prop != null) {
				finalProp.putAll(prop);
			}

			putIfAbsent(finalProp, "gid", String.valueOf(USSDKConfig.getOrMetaData("USSDK_GAME_ID", "USSDK_GAME_ID", 11)));

			putIfAbsent(finalProp, "openId", mBuilder.mOpenId);

			if (mBuilder.mExtraProp != null && !mBuilder.mExtraProp.isEmpty()) {

				final JSONObject jsonExtra = new JSONObject();

				for (final Map.Entry<String, String> entry : mBuilder.mExtraProp.entrySet()) {
					jsonExtra.put(entry.getKey(), entry.getValue());
				}

				putIfAbsent(finalProp, "extra", jsonExtra.toString());
			}

			InnerStatImpl.report(finalProp.get("type"), finalProp);

		} catch (final Exception e) {
			IMLogger.w("inner report failed : " + e.getMessage());
		}
	}

	/**
	 * Leaves the map unchanged when the value is null or empty, or when the key already exists. An
	 * empty open id therefore adds no openId entry.
	 */
	private static void putIfAbsent(final Map<String, String> map, final String key, final String value) {

		if (key == null || value == null || value.isEmpty()) {
			return;
		}

		if (map.containsKey(key)) {
			return;
		}

		map.put(key, value);
	}

	private void showResultHelpLog(final String shareType, final USSDKResult d) {

		// Share types starting with "http" skip the help log. A null share type is passed on as
		// "ussdk".
		if (shareType != null && shareType.startsWith("http")) {
			return;
		}

		T.HelperLog.resultCheck((shareType == null ? "ussdk": shareType), d);
	}

	public static class Builder {

		Context mContext;
		Map<String, String> mInnerProp;
		Map<String, String> mExtraProp;

		String mOpenId;

		String mVersion;
		String mShareType;

		public Builder(Context ctx, String version, String channel, String distribution) {
			mVersion = version;
			mShareType = channel;

			mContext = ctx;

			// Every constructor call reaches this, but the static flag limits the init report to
			// the first Builder in the process.
			reportOnceAtAppStart(ctx);
		}

		public Builder reset(){
			mOpenId = null;
			mExtraProp = null;
			mInnerProp = null;
			return this;
		}

		public Builder setMethod(String sMethod){
			return this;
		}

		public Builder setNewSeq(boolean newSeq){
			return this;
		}

		public Builder setResult(String sResult){
			return this;
		}

		public Builder setCrypt(boolean crypt){
			return this;
		}

		public Builder setVersion(String version) {
			mVersion = version;
			return this;
		}

		public Builder setChannel(String channel) {
			mShareType = channel;
			return this;
		}

		public Builder setStage(String stage){
			return this;
		}

		public Builder setOpenId(String openId) {
			mOpenId = openId;
			return this;
		}

		public Builder setExtraProp(Map<String, String> extraProp) {
			mExtraProp = extraProp;
			return this;
		}

		public InnerStat create() {
			return new InnerStat(this);
		}

		private static boolean sAppStartReported = false;

		private void reportOnceAtAppStart(Context ctx) {
			if (sAppStartReported) {
				return;
			}

			sDeviceModel = android.os.Build.MODEL;
			sAndroidVersion = android.os.Build.VERSION.RELEASE;
			if (ctx != null) {
				sAppVersion = DeviceUtils.getAppVersion(ctx);
				sAppPackage = ctx.getPackageName();
			}

			// mInnerProp holds type init only for this one report, which routes it to reportInit.
			// It is then cleared so later instances created from this builder do not send init
			// again.
			mInnerProp = new HashMap<String, String>();
			mInnerProp.put("type", TYPE_INIT);
			mInnerProp.put("sdk_sceneId", "0");

			new InnerStat(this).reportEvent();

			sAppStartReported = true;
			mInnerProp = null;
		}
	}
}

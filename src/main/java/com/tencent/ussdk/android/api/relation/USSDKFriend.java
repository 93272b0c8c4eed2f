package com.tencent.ussdk.android.api.relation;

import android.app.Activity;
import android.content.Context;

import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.USSDKResultListener;
import com.tencent.ussdk.android.base.relation.USSDKFriendBase;
import com.tencent.ussdk.android.tools.InnerStat;
import com.tencent.ussdk.android.tools.T;
import com.tencent.ussdk.android.tools.USSDKContext;
import com.tencent.ussdk.android.tools.log.IMLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What a game script calls. initialize once with the game's Activity, then share, sendMessage or
 * invite on a channel: Bilibili, Douyin, TapTap, Kwai, RedNote or Weibo. Share and send are
 * reported to the game's server; a request with a modeId first takes its title, content and media
 * from the server's template of that mode.
 */
public class USSDKFriend {

	public static void initialize(Activity activity) {
		T.mGlobalActivityUpToDate = activity;
		USSDKContext.setAppContext(activity);
		// The first builder of the process sends the init report.
		new InnerStat.Builder(activity, null, null, null);
	}

	/**
	 * A new object of the channel, friend/&lt;name&gt;/&lt;Name&gt;Friend, on the app context; null for an
	 * unknown name.
	 */
	public static USSDKFriendBase getChannel(String channel) {
		try {
			return (USSDKFriendBase) Class.forName("com.tencent.ussdk.android.friend." + channel.toLowerCase(Locale.US) + "." + channel + "Friend")
					.getConstructor(Context.class).newInstance(USSDKContext.getAppContext());
		} catch (Exception e) {
			IMLogger.e("unknown channel " + channel, e);
			return null;
		}
	}

	public static void share(String channel, USSDKFriendReqInfo info, USSDKResultListener<USSDKResult> listener) {
		USSDKFriendBase friend = channelFor(channel, "share", info, listener);
		if (friend != null) {
			Map<String, String> extra = new HashMap<String, String>();
			call(friend, "share", channel, info, extra, report(info, extra).proxyListener4EventReport(channel, listener));
		}
	}

	public static void sendMessage(String channel, USSDKFriendReqInfo info, USSDKResultListener<USSDKResult> listener) {
		USSDKFriendBase friend = channelFor(channel, "send", info, listener);
		if (friend != null) {
			Map<String, String> extra = new HashMap<String, String>();
			call(friend, "send", channel, info, extra, report(info, extra).proxyListener4EventReport(channel, listener));
		}
	}

	public static void invite(String channel, USSDKFriendReqInfo info, USSDKResultListener<USSDKResult> listener) {
		USSDKFriendBase friend = channelFor(channel, "invite", info, listener);
		if (friend != null) {
			friend.invite(info, listener);
		}
	}

	/**
	 * The channel with the request's scene id set for the action, or with a modeId left for the
	 * template's request; an unknown channel answers 7.
	 */
	private static USSDKFriendBase channelFor(String channel, String action, USSDKFriendReqInfo info, USSDKResultListener<USSDKResult> listener) {
		USSDKFriendBase friend = getChannel(channel);
		if (friend == null) {
			if (listener != null) {
				listener.onResult(new USSDKResult(7, "unknown channel: " + channel));
			}
			return null;
		}
		info.sdk_sceneId = T.ckIsEmpty(info.modeId) || "invite".equals(action) ? friend.getSdkSceneId(action, info) : null;
		return friend;
	}

	private static InnerStat report(USSDKFriendReqInfo info, Map<String, String> extra) {
		extra.put("sceneId", info.sceneId);
		extra.put("sdk_sceneId", info.sdk_sceneId);
		extra.put("shareType", String.valueOf(info.type));
		return new InnerStat.Builder(USSDKContext.getAppContext(), null, null, null).setOpenId(info.user).setExtraProp(extra).create();
	}

	/**
	 * Shares or sends at once, or with a modeId once the template has filled the request and the
	 * scene id, also for the report's extra, is taken from it; a template the server refuses
	 * answers 5, an unreachable server 4.
	 */
	private static void call(final USSDKFriendBase friend, final String action, String channel, final USSDKFriendReqInfo info, final Map<String, String> extra, final USSDKResultListener<USSDKResult> listener) {
		final boolean share = "share".equals(action);
		if (T.ckIsEmpty(info.modeId)) {
			callNow(friend, share, info, listener);
			return;
		}
		SDKTemplateManager.getInstance().requestSDKTemplate(info.user, channel, info.modeId, new SDKTemplateManager.TemplateCallback() {
			@Override
			public void onSuccess(String title, String content, String thumbPath, String extraJson, String imagePath, String videoPath) {
				info.title = title;
				info.content = content;
				info.thumbPath = thumbPath;
				info.extraJson = extraJson;
				info.imagePath = imagePath;
				info.videoPath = videoPath;
				info.sdk_sceneId = friend.getSdkSceneId(action, info);
				extra.put("sdk_sceneId", info.sdk_sceneId);
				callNow(friend, share, info, listener);
			}

			@Override
			public void onError(int code, String message) {
				if (listener != null) {
					listener.onResult(new USSDKResult(5, message));
				}
			}

			@Override
			public void onFailure(String error) {
				if (listener != null) {
					listener.onResult(new USSDKResult(4, error));
				}
			}
		});
	}

	private static void callNow(USSDKFriendBase friend, boolean share, USSDKFriendReqInfo info, USSDKResultListener<USSDKResult> listener) {
		if (share) {
			friend.share(info, listener);
		} else {
			friend.sendMessage(info, listener);
		}
	}
}

/*
 * Result of a friend list query: it extends USSDKResult with a list of friends in the same game,
 * annotated for JSON mapping.
 */
package com.tencent.ussdk.android.api.relation;

import com.tencent.ussdk.android.api.USSDKResult;
import com.tencent.ussdk.android.api.common.USSDKFriendInfo;
import com.tencent.ussdk.android.tools.json.JsonList;
import com.tencent.ussdk.android.tools.json.JsonProp;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏内平台好友列表
 *
 */
public class USSDKFriendListResult extends USSDKResult {

	/**
	 * The annotations tie this field to the "data" key and name the element class as a string, so
	 * moving or renaming USSDKFriendInfo requires updating that string too.
	 */
	@JsonProp("data")
	@JsonList("com.tencent.ussdk.android.api.common.USSDKFriendInfo")
	public List<USSDKFriendInfo> sameGameFriendList;

	/**
	 * Each constructor delegates to the matching USSDKResult constructor. This no-argument one
	 * leaves the list null.
	 */
	public USSDKFriendListResult(){
	}

	public USSDKFriendListResult(int channelId, int result){
		super(channelId,result);
	}

	public USSDKFriendListResult(int channelId, int result, String msg){
		super(channelId,result,msg);
	}

	public USSDKFriendListResult(JSONObject object) throws JSONException{
		super(object);
	}

	public USSDKFriendListResult(String jsonStr) throws JSONException{
		super(jsonStr);
	}
}

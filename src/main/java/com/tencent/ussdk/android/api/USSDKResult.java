package com.tencent.ussdk.android.api;

import com.tencent.ussdk.android.tools.json.JsonList;
import com.tencent.ussdk.android.tools.json.JsonProp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one result every call hands to its listener: the SDK's code, and the third-party app's code
 * and message (the message of every result lives in thirdRetMsg).
 */
public class USSDKResult {

	@JsonProp("ussdkRetCode")
	public int ussdkRetCode;

	@JsonProp("thirdRetCode")
	public int thirdRetCode;

	@JsonProp("thirdRetMsg")
	public String thirdRetMsg;

	public USSDKResult() {
	}

	public USSDKResult(int code) {
		this(code, 0, null);
	}

	public USSDKResult(int code, String msg) {
		this(code, 0, msg);
	}

	public USSDKResult(int code, int thirdCode) {
		this(code, thirdCode, null);
	}

	public USSDKResult(int code, int thirdCode, String thirdMsg) {
		ussdkRetCode = code;
		thirdRetCode = thirdCode;
		thirdRetMsg = thirdMsg;
	}

	public USSDKResult(JSONObject object) throws JSONException {
		fill(this, object);
	}

	public USSDKResult(String jsonStr) throws JSONException {
		this(new JSONObject(jsonStr));
	}

	/**
	 * Sets each @JsonProp field of the object's class and its super classes from its key. A List
	 * field with @JsonList gets one new element of the named class per array item.
	 */
	private static void fill(Object target, JSONObject object) throws JSONException {
		for (Class<?> cls = target.getClass(); cls != Object.class; cls = cls.getSuperclass()) {
			for (Field field : cls.getDeclaredFields()) {
				JsonProp prop = field.getAnnotation(JsonProp.class);
				if (prop == null || !object.has(prop.value())) {
					continue;
				}
				try {
					field.setAccessible(true);
					JsonList list = field.getAnnotation(JsonList.class);
					if (list != null) {
						JSONArray array = object.getJSONArray(prop.value());
						Class<?> elementClass = Class.forName(list.value());
						List<Object> values = new ArrayList<Object>();
						for (int i = 0; i < array.length(); i++) {
							Object element = elementClass.newInstance();
							fill(element, array.getJSONObject(i));
							values.add(element);
						}
						field.set(target, values);
					} else if (field.getType() == int.class) {
						field.setInt(target, object.getInt(prop.value()));
					} else if (field.getType() == String.class) {
						field.set(target, object.getString(prop.value()));
					} else {
						field.set(target, object.get(prop.value()));
					}
				} catch (ReflectiveOperationException | IllegalArgumentException e) {
					throw new JSONException("cannot fill " + field.getName() + ": " + e);
				}
			}
		}
	}

	@Override
	public String toString() {
		return "USSDKResult{ussdkRetCode=" + ussdkRetCode + ", thirdRetCode=" + thirdRetCode + ", thirdRetMsg='" + thirdRetMsg + "'}";
	}
}

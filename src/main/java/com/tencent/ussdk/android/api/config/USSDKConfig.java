package com.tencent.ussdk.android.api.config;

import com.tencent.ussdk.android.tools.MetaDataUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK settings: a value the game sets at run time wins over the application's manifest
 * meta-data, which wins over the default.
 */
public class USSDKConfig {

	private static final Map<String, Object> sValues = new HashMap<String, Object>();

	public static synchronized void set(String key, Object value) {
		sValues.put(key, value);
	}

	public static synchronized int getOrMetaData(String key, String metaKey, int def) {
		Object value = sValues.get(key);
		return value instanceof Integer ? (Integer) value : MetaDataUtils.readFromApplication(null, metaKey, def);
	}

	public static synchronized String getOrMetaData(String key, String metaKey, String def) {
		Object value = sValues.get(key);
		return value instanceof String ? (String) value : MetaDataUtils.readFromApplication(null, metaKey, def);
	}
}

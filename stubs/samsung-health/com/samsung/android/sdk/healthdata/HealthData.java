/* Stand-in for the Samsung Health data SDK (see HealthDataStore): one row of a data type. */
package com.samsung.android.sdk.healthdata;

import java.util.HashMap;
import java.util.Map;

public class HealthData {
	final Map<String, Object> values = new HashMap<>();

	public void putFloat(String key, float value) { values.put(key, value); }

	public void putLong(String key, long value) { values.put(key, value); }

	public float getFloat(String key) {
		Object value = values.get(key);
		return value == null ? 0 : ((Number) value).floatValue();
	}

	public long getLong(String key) {
		Object value = values.get(key);
		return value == null ? 0 : ((Number) value).longValue();
	}

	public String getString(String key) {
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}
}

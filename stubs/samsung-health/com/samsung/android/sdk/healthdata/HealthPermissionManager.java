/*
 * Stand-in for the Samsung Health data SDK (see HealthDataStore): a READ key is acquired, and a
 * request granted, when its data type is in HealthDataStore.granted.
 */
package com.samsung.android.sdk.healthdata;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HealthPermissionManager {

	public HealthPermissionManager(HealthDataStore store) {
	}

	public Map<PermissionKey, Boolean> isPermissionAcquired(Set<PermissionKey> keys) {
		Map<PermissionKey, Boolean> result = new HashMap<>();
		synchronized(HealthDataStore.rows) {
			for(PermissionKey key : keys)
				result.put(key, HealthDataStore.granted.contains(key.getDataType()));
		}
		return result;
	}

	/**
	 * The activity is ignored and no permission screen is shown, unlike the SDK, which asks the
	 * user. Only each key's data type is checked, not its permission type.
	 */
	public HealthResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys, Activity activity) {
		return HealthResultHolder.done(new PermissionResult(isPermissionAcquired(keys)));
	}

	public enum PermissionType { READ }

	public static class PermissionKey {
		private final String dataType;
		private final PermissionType type;

		public PermissionKey(String dataType, PermissionType type) {
			this.dataType = dataType;
			this.type = type;
		}

		public String getDataType() { return dataType; }

		@Override
		public boolean equals(Object o) {
			return o instanceof PermissionKey && dataType.equals(((PermissionKey) o).dataType) && type == ((PermissionKey) o).type;
		}

		@Override
		public int hashCode() { return dataType.hashCode() * 31 + type.hashCode(); }
	}

	public static class PermissionResult {
		private final Map<PermissionKey, Boolean> resultMap;

		PermissionResult(Map<PermissionKey, Boolean> resultMap) {
			this.resultMap = resultMap;
		}

		public Map<PermissionKey, Boolean> getResultMap() { return resultMap; }
	}
}

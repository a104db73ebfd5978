package com.belnovel.mobile.shealth;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovel.mobile.BelnovelMobile;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Persistent storage of the subscribed Samsung Health data types, and of how far each type has
 * been read.
 */
class SHealthSharedPrefsManager {

	private static final String KEY_SUBSCRIPTIONS = "subscriptions";
	private static final String KEY_LAST_UPDATE = "lastUpdate.";

	private static final String PREFS_NAME = "belnovel.shealth.pref";
	/**
	 * Serialises reads and writes of the stored set within this process.
	 */
	private static final Object lock = new Object();

	private static SharedPreferences prefs() {
		return BelnovelMobile.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @return a copy of the stored data types; empty if none
	 */
	static Set<String> getSHealthSubscriptions() {
		synchronized (lock) {
			return new HashSet<>(prefs().getStringSet(KEY_SUBSCRIPTIONS, new HashSet<String>()));
		}
	}

	static void addSHealthSubscriptions(Collection<String> dataTypes) {
		synchronized (lock) {
			Set<String> subscriptions = getSHealthSubscriptions();
			subscriptions.addAll(dataTypes);
			prefs().edit().putStringSet(KEY_SUBSCRIPTIONS, subscriptions).commit();
		}
	}

	static void removeSHealthSubscriptions(Collection<String> dataTypes) {
		synchronized (lock) {
			Set<String> subscriptions = getSHealthSubscriptions();
			subscriptions.removeAll(dataTypes);
			prefs().edit().putStringSet(KEY_SUBSCRIPTIONS, subscriptions).commit();
		}
	}

	/**
	 * @return the update time of the newest row of the data type read so far; 0 if none
	 */
	static long getLastUpdateTime(String dataType) {
		return prefs().getLong(KEY_LAST_UPDATE + dataType, 0);
	}

	static void setLastUpdateTime(String dataType, long updateTime) {
		prefs().edit().putLong(KEY_LAST_UPDATE + dataType, updateTime).commit();
	}
}

/*
 * Stand-in for the Samsung Health data SDK, which no registry serves; an app brings the real SDK.
 * Only the members the SDK's code calls. This class also plays the Samsung Health app: it keeps
 * the rows that tests insert, the data types the user grants, and the registered observers.
 */
package com.samsung.android.sdk.healthdata;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class HealthDataStore {

	public interface ConnectionListener {
		void onConnected();
		void onConnectionFailed(HealthConnectionErrorResult error);
		void onDisconnected();
	}

	/** Rows per data type. */
	static final Map<String, List<HealthData>> rows = new HashMap<>();
	static final Map<String, List<HealthDataObserver>> observers = new HashMap<>();
	/** Data types the user has granted, or grants when asked. */
	public static final Set<String> granted = new HashSet<>();
	/** When set, connectService fails with this error. */
	public static HealthConnectionErrorResult connectionError;
	private static long lastUpdate;

	private final ConnectionListener listener;

	public HealthDataStore(Context context, ConnectionListener listener) {
		this.listener = listener;
	}

	public static String getPlatformPackageName() {
		return "com.sec.android.app.shealth";
	}

	public void connectService() {
		if(connectionError != null)
			listener.onConnectionFailed(connectionError);
		else
			listener.onConnected();
	}

	public void disconnectService() {
	}

	/** Stores a row as the platform does, with a UUID and an update time, then calls the type's observers. */
	public static void insert(String dataType, HealthData row) {
		List<HealthDataObserver> toCall;
		synchronized(rows) {
			lastUpdate = Math.max(lastUpdate + 1, System.currentTimeMillis());
			row.values.put(HealthConstants.Common.UUID, UUID.randomUUID().toString());
			row.values.put(HealthConstants.Common.UPDATE_TIME, lastUpdate);
			if(!rows.containsKey(dataType))
				rows.put(dataType, new ArrayList<HealthData>());
			rows.get(dataType).add(row);
			toCall = observers.containsKey(dataType) ? new ArrayList<>(observers.get(dataType)) : new ArrayList<HealthDataObserver>();
		}
		for(HealthDataObserver observer : toCall)
			observer.dispatch(dataType);
	}

	/** Forgets all rows, grants, observers and the connection error. */
	public static void reset() {
		synchronized(rows) {
			rows.clear();
			observers.clear();
			granted.clear();
			connectionError = null;
		}
	}
}

/* Stand-in for the Samsung Health data SDK (see HealthDataStore): told when rows of a data type change. */
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public abstract class HealthDataObserver {
	private final Handler handler;

	public HealthDataObserver(Handler handler) {
		this.handler = handler;
	}

	public abstract void onChange(String dataTypeName);

	public static void addObserver(HealthDataStore store, String dataType, HealthDataObserver observer) {
		synchronized(HealthDataStore.rows) {
			if(!HealthDataStore.observers.containsKey(dataType))
				HealthDataStore.observers.put(dataType, new ArrayList<HealthDataObserver>());
			HealthDataStore.observers.get(dataType).add(observer);
		}
	}

	public static void removeObserver(HealthDataStore store, HealthDataObserver observer) {
		synchronized(HealthDataStore.rows) {
			for(List<HealthDataObserver> list : HealthDataStore.observers.values())
				list.remove(observer);
		}
	}

	void dispatch(final String dataType) {
		if(handler == null)
			onChange(dataType);
		else
			handler.post(new Runnable() {
				@Override
				public void run() { onChange(dataType); }
			});
	}
}

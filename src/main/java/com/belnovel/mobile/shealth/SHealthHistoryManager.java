package com.belnovel.mobile.shealth;

import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionType;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Fetches the past data of the data types that have a history (SHealthSubscription.SHealthHistoricalSet).
 */
class SHealthHistoryManager {

	private final HealthDataStore store;
	private final ExecutorService executor;

	SHealthHistoryManager(HealthDataStore store, ExecutorService executor) {
		this.store = store;
		this.executor = executor;
	}

	/**
	 * On the executor, reads the rows of each granted historical type not read yet, from the mark
	 * that the observers keep, and submits them as records. Types without a history or without
	 * permission are skipped.
	 */
	void fetchHistory(final Set<String> dataTypes, final Map<PermissionKey, Boolean> permissions) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				for(String dataType : dataTypes) {
					if(isHistorical(dataType) && Boolean.TRUE.equals(permissions.get(new PermissionKey(dataType, PermissionType.READ)))) {
						SHealthDataObserverFactory.readNewData(store, dataType);
					}
				}
			}
		});
	}

	private static boolean isHistorical(String dataType) {
		for(SHealthSubscription.SHealthHistoricalSet set : SHealthSubscription.SHealthHistoricalSet.values())
			if(set.getDataTypes().contains(dataType))
				return true;
		return false;
	}
}

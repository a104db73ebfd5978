package com.belnovel.mobile.shealth;

import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionType;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.record.Record;

import java.util.ArrayList;
import java.util.List;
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
	 * On the executor, reads all rows of each granted historical type and submits them as records.
	 * Types without a history or without permission are skipped.
	 */
	void fetchHistory(final Set<String> dataTypes, final Map<PermissionKey, Boolean> permissions) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				for(String dataType : dataTypes) {
					if(isHistorical(dataType) && Boolean.TRUE.equals(permissions.get(new PermissionKey(dataType, PermissionType.READ)))) {
						try {
							List<Record> records = new ArrayList<>();
							SHealthDataParsers.read(store, dataType, 0, records);
							if(!records.isEmpty())
								Session.getInstance().submitRecords(records);
						}
						catch(Exception e) {
							SHealthService.Log.e(e);
						}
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

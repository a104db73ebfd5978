package com.belnovel.mobile.shealth;

import com.samsung.android.sdk.healthdata.HealthDataObserver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.record.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Makes the observers SHealthService registers, one a data type.
 */
class SHealthDataObserverFactory {

	/**
	 * On each change, the rows of the data type updated since the last read are read on the
	 * executor, turned into records and submitted to the Session.
	 */
	static HealthDataObserver make(final HealthDataStore store, final ExecutorService executor, final String dataType) {
		return new HealthDataObserver(null) {
			@Override
			public void onChange(String dataTypeName) {
				try {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							readNewData(store, dataType);
						}
					});
				}
				catch(RejectedExecutionException e) {
					// The service has been destroyed; its observers are stale.
					SHealthService.Log.e(e);
				}
			}
		};
	}

	static void readNewData(HealthDataStore store, String dataType) {
		try {
			List<Record> records = new ArrayList<>();
			long newest = SHealthDataParsers.read(store, dataType, SHealthSharedPrefsManager.getLastUpdateTime(dataType), records);
			if(!records.isEmpty())
				Session.getInstance().submitRecords(records);
			SHealthSharedPrefsManager.setLastUpdateTime(dataType, newest);
		}
		catch(Exception e) {
			SHealthService.Log.e(e);
		}
	}
}

/* Stand-in for the Samsung Health data SDK (see HealthDataStore): nothing to set up here. */
package com.samsung.android.sdk.healthdata;

import android.content.Context;

public class HealthDataService {
	public void initialize(Context context) {
	}
}

/*
 * Starts SHealthService with intents that name an action and the health data types to handle,
 * feeds rows into HealthDataStore, and checks the records queued in the Session and the error and
 * permission broadcasts. start() builds the service on first use and calls onStartCommand
 * directly, and submitted() waits for the service's executor and then the main looper before
 * reading the queue. The queue and the store's static granted types, connection error and rows
 * persist between calls, so counts within a test are cumulative.
 */
package com.belnovel.mobile.shealth;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Record.RecordType;
import com.belnovel.mobile.record.Routine;
import com.belnovel.mobile.record.Weight;
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthConstants;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SHealthServiceTest {
	static final String WEIGHT = HealthConstants.Weight.HEALTH_DATA_TYPE;
	static final String PRESSURE = HealthConstants.BloodPressure.HEALTH_DATA_TYPE;
	static final String HEART_RATE = HealthConstants.HeartRate.HEALTH_DATA_TYPE;

	Application app;
	/**
	 * Filled on the main looper by the receiver registered in setUp.
	 */
	final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		BelnovelMobile.getInstance().initialize(app);
		// Clears the session user before each test.
		Session.getInstance().setUser(null);
		// The store's granted types, connection error and rows are static, so they are reset
		// before each test.
		HealthDataStore.reset();
		IntentFilter filter = new IntentFilter(SHealthProxy.ACTION_ERROR);
		filter.addAction(SHealthProxy.ACTION_PERMISSIONS_CHANGED);
		// Collects error and permission-change broadcasts; local broadcasts are delivered only
		// when the main looper runs.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	SHealthService start(SHealthService service, String action, String... types) {
		Intent intent = new Intent(app, SHealthService.class).setAction("com.belnovel.mobile.shealth." + action).putExtra("subscriptions", types);
		// Passing an existing service reuses it, so a later action works on the same instance and
		// executor.
		if(service == null)
			service = Robolectric.buildService(SHealthService.class, intent).create().get();
		// buildService(...).create() runs only onCreate, so the start command is delivered by hand
		// with start ID 1.
		service.onStartCommand(intent, 0, 1);
		return service;
	}

	static HealthData row(String field, float value) {
		HealthData data = new HealthData();
		data.putFloat(field, value);
		data.putLong(HealthConstants.Common.START_TIME, 1000L);
		return data;
	}

	/** Waits for the service's single-thread executor, then for the broadcasts. */
	List<Record> submitted(SHealthService service) throws Exception {
		// Queued behind all earlier tasks on the single thread, so get() returns only after they
		// have finished.
		service.executor.submit(new Runnable() { public void run() {} }).get();
		shadowOf(Looper.getMainLooper()).idle();
		// The session queue is not cleared between calls, so each result includes earlier
		// submissions.
		return Session.getInstance().getQueuedRecords();
	}

	@Test
	public void addSubscriptionsSubmitsNewDataAndReportsDeniedTypes() throws Exception {
		// Heart rate is left ungranted, so it should be reported as denied.
		HealthDataStore.granted.addAll(Arrays.asList(WEIGHT, PRESSURE));
		SHealthService service = start(null, "addSubscriptions", WEIGHT, PRESSURE, HEART_RATE);
		HealthData pressure = row(HealthConstants.BloodPressure.SYSTOLIC, 120);
		pressure.putFloat(HealthConstants.BloodPressure.DIASTOLIC, 80);
		HealthDataStore.insert(PRESSURE, pressure);
		HealthDataStore.insert(WEIGHT, row(HealthConstants.Weight.WEIGHT, 72.5f));
		HealthDataStore.insert(HEART_RATE, row(HealthConstants.HeartRate.HEART_RATE, 60));

		List<Record> records = submitted(service);
		// Two records come from the three inserted rows, as the ungranted heart rate row is not
		// read.
		assertEquals(2, records.size());
		Biometrics biometrics = (Biometrics) records.get(0);
		// The float 120 becomes the BigDecimal "120.0", with scale 1.
		assertEquals(new BigDecimal("120.0"), biometrics.getSystolic());
		assertEquals(new BigDecimal("80.0"), biometrics.getDiastolic());
		assertEquals(1000L, biometrics.getTimestamp().getTime());
		assertEquals(new BigDecimal("72.5"), ((Weight) records.get(1)).getWeight());
		// Only the two granted types are saved as subscriptions.
		assertEquals(2, SHealthSharedPrefsManager.getSHealthSubscriptions().size());

		assertEquals(1, broadcasts.size());
		// One permissions broadcast lists heart rate as denied and the two granted types as
		// accepted.
		assertArrayEquals(new String[] {HEART_RATE}, broadcasts.get(0).getStringArrayExtra(SHealthProxy.DENIED_KEY));
		assertEquals(2, broadcasts.get(0).getStringArrayExtra(SHealthProxy.ACCEPTED_KEY).length);

		// a second change reads only the new row
		HealthDataStore.insert(WEIGHT, row(HealthConstants.Weight.WEIGHT, 72f));
		// Three in total, the earlier two plus the new weight row, so the earlier rows were not
		// read again.
		assertEquals(3, submitted(service).size());
	}

	@Test
	public void connectionFailureIsReported() throws Exception {
		HealthDataStore.connectionError = new HealthConnectionErrorResult(HealthConnectionErrorResult.PLATFORM_NOT_INSTALLED, false);
		submitted(start(null, "addSubscriptions", WEIGHT));
		assertEquals(SHealthError.CONNECTION_FAILED, broadcasts.get(0).getSerializableExtra(SHealthProxy.ERROR_KEY));
	}

	@Test
	public void removeSHealthSubscriptionsStopsObservingAndStopsTheService() throws Exception {
		HealthDataStore.granted.add(WEIGHT);
		SHealthService service = start(null, "addSubscriptions", WEIGHT);
		start(service, "removeSHealthSubscriptions", WEIGHT);
		HealthDataStore.insert(WEIGHT, row(HealthConstants.Weight.WEIGHT, 70));

		assertTrue(submitted(service).isEmpty());
		assertTrue(SHealthSharedPrefsManager.getSHealthSubscriptions().isEmpty());
		// Removing the last subscription is expected to stop the service itself.
		assertEquals(SHealthService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void observeSubscriptionsObservesTheSavedTypes() throws Exception {
		HealthDataStore.granted.add(WEIGHT);
		SHealthSharedPrefsManager.addSHealthSubscriptions(Collections.singleton(WEIGHT));
		// No types in the intent; the service takes them from the saved subscriptions.
		SHealthService service = start(null, "observeSubscriptions");
		HealthDataStore.insert(WEIGHT, row(HealthConstants.Weight.WEIGHT, 70));

		List<Record> records = submitted(service);
		assertEquals(new BigDecimal("70.0"), ((Weight) records.get(0)).getWeight());
	}

	@Test
	public void fetchHistorySubmitsPastDataOfHistoricalTypes() throws Exception {
		HealthDataStore.granted.addAll(Arrays.asList(SHealthSubscription.DAILY_STEP_COUNT, WEIGHT));
		HealthData day = row(SHealthDataParsers.COUNT, 8000);
		// 86400000 ms is one day; the record's timestamp is taken from this field, not START_TIME.
		day.putLong(SHealthDataParsers.DAY_TIME, 86400000L);
		HealthDataStore.insert(SHealthSubscription.DAILY_STEP_COUNT, day);
		HealthDataStore.insert(WEIGHT, row(HealthConstants.Weight.WEIGHT, 70));

		SHealthService service = start(null, "fetchHistory", SHealthSubscription.DAILY_STEP_COUNT, WEIGHT);
		List<Record> records = submitted(service);
		// Only the step count row is fetched, although weight is also granted and has a row.
		assertEquals(1, records.size());
		assertEquals(new BigDecimal("8000.0"), ((Routine) records.get(0)).getSteps());
		assertEquals(86400000L, records.get(0).getTimestamp().getTime());

		// then subscribed: a new row comes alone, the fetched one is not submitted again
		start(service, "addSubscriptions", SHealthSubscription.DAILY_STEP_COUNT);
		HealthDataStore.insert(SHealthSubscription.DAILY_STEP_COUNT, row(SHealthDataParsers.COUNT, 9000));
		// Two in total, the fetched day plus the one new row.
		assertEquals(2, submitted(service).size());
	}

	@Test
	public void subscriptionLookups() {
		assertTrue(SHealthSubscription.getSupportedSHealthDataTypes(app).containsAll(Arrays.asList(WEIGHT, PRESSURE, HealthConstants.SleepStage.HEALTH_DATA_TYPE)));
		assertArrayEquals(new String[] {PRESSURE}, SHealthSubscription.permissionStringsForSubscriptionSet(SHealthSubscription.SHealthSubscriptionSet.BLOOD_PRESSURE));
		assertEquals(RecordType.Routine, SHealthSubscription.recordTypeForPermissionKey(new PermissionKey(SHealthSubscription.DAILY_STEP_COUNT, PermissionType.READ)));
		// A permission key for an unknown data type maps to no record type.
		assertNull(SHealthSubscription.recordTypeForPermissionKey(new PermissionKey("unknown", PermissionType.READ)));
	}
}

package com.belnovel.mobile.shealth;

import com.samsung.android.sdk.healthdata.HealthConstants;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Fitness;
import com.belnovel.mobile.record.Nutrition;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Routine;
import com.belnovel.mobile.record.Sleep;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Turns rows of Samsung Health data types into records, one record a row, of the record type that
 * SHealthSubscription.recordTypeForPermissionKey gives for the data type.
 */
class SHealthDataParsers {

	interface Parser {
		/** Fills the type's values into a new record. */
		Record parse(HealthData data);
	}

	/** Data types that have a parser. */
	static final Map<String, Parser> DATA_MAP = new HashMap<>();
	/** Data types that may be subscribed to but make no records of their own. */
	static final Collection<String> IGNORE_TYPES = new HashSet<>(Arrays.asList(
			HealthConstants.FoodInfo.HEALTH_DATA_TYPE,
			HealthConstants.SleepStage.HEALTH_DATA_TYPE,
			HealthConstants.UvExposure.HEALTH_DATA_TYPE,
			HealthConstants.HbA1c.HEALTH_DATA_TYPE));

	/** Fields of the daily step count, which HealthConstants does not name. */
	static final String DAY_TIME = "day_time";
	static final String COUNT = "count";
	static final String DISTANCE = "distance";
	static final String CALORIE = "calorie";

	static {
		DATA_MAP.put(HealthConstants.Weight.HEALTH_DATA_TYPE, new Parser() {
			@Override
			public Record parse(HealthData data) {
				Weight record = new Weight();
				record.setWeight(decimal(data, HealthConstants.Weight.WEIGHT));
				return record;
			}
		});
		DATA_MAP.put(HealthConstants.BloodPressure.HEALTH_DATA_TYPE, new Parser() {
			@Override
			public Record parse(HealthData data) {
				Biometrics record = new Biometrics();
				record.setSystolic(decimal(data, HealthConstants.BloodPressure.SYSTOLIC));
				record.setDiastolic(decimal(data, HealthConstants.BloodPressure.DIASTOLIC));
				record.setRestingHeartrate(decimal(data, HealthConstants.BloodPressure.PULSE));
				record.setMeanArterialPressure(decimal(data, HealthConstants.BloodPressure.MEAN));
				return record;
			}
		});
		DATA_MAP.put(HealthConstants.HeartRate.HEALTH_DATA_TYPE, new Parser() {
			@Override
			public Record parse(HealthData data) {
				Biometrics record = new Biometrics();
				record.setRestingHeartrate(decimal(data, HealthConstants.HeartRate.HEART_RATE));
				return record;
			}
		});
		DATA_MAP.put(HealthConstants.BodyTemperature.HEALTH_DATA_TYPE, new Parser() {
			@Override
			public Record parse(HealthData data) {
				Biometrics record = new Biometrics();
				record.setTemperature(decimal(data, HealthConstants.BodyTemperature.TEMPERATURE));
				return record;
			}
		});
		DATA_MAP.put(HealthConstants.OxygenSaturation.HEALTH_DATA_TYPE, new Parser() {
			@Override
			public Record parse(HealthData data) {
				Biometrics record = new Biometrics();
				record.setSpo2(decimal(data, HealthConstants.OxygenSaturation.SPO2));
				record.setRestingHeartrate(decimal(data, HealthConstants.OxygenSaturation.HEART_RATE));
				return record;
			}
		});
		DATA_MAP.put(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE, new Parser() {
			@Override
			public Record parse(HealthData data) {
				Diabetes record = new Diabetes();
				record.setBloodGlucoseWithUnit(decimal(data, HealthConstants.BloodGlucose.GLUCOSE), Unit.Glucose.MMOLL);
				return record;
			}
		});
		DATA_MAP.put(SHealthSubscription.DAILY_STEP_COUNT, new Parser() {
			@Override
			public Record parse(HealthData data) {
				Routine record = new Routine();
				record.setTimestamp(new Date(data.getLong(DAY_TIME)));
				record.setSteps(decimal(data, COUNT));
				record.setDistance(decimal(data, DISTANCE));
				record.setCalories(decimal(data, CALORIE));
				return record;
			}
		});
		DATA_MAP.put(HealthConstants.Exercise.HEALTH_DATA_TYPE, new Parser() {
			@Override
			public Record parse(HealthData data) {
				Fitness record = new Fitness();
				record.setDuration(decimal(data, HealthConstants.Exercise.DURATION));
				record.setDistance(decimal(data, HealthConstants.Exercise.DISTANCE));
				record.setCalories(decimal(data, HealthConstants.Exercise.CALORIE));
				return record;
			}
		});
		DATA_MAP.put(HealthConstants.Sleep.HEALTH_DATA_TYPE, new Parser() {
			@Override
			public Record parse(HealthData data) {
				Sleep record = new Sleep();
				record.setDuration(new BigDecimal(data.getLong(HealthConstants.Sleep.END_TIME) - data.getLong(HealthConstants.Sleep.START_TIME)));
				return record;
			}
		});
		DATA_MAP.put(HealthConstants.FoodIntake.HEALTH_DATA_TYPE, new Parser() {
			@Override
			public Record parse(HealthData data) {
				Nutrition record = new Nutrition();
				record.setCalories(decimal(data, HealthConstants.FoodIntake.CALORIE));
				return record;
			}
		});
		DATA_MAP.put(HealthConstants.WaterIntake.HEALTH_DATA_TYPE, new Parser() {
			@Override
			public Record parse(HealthData data) {
				Nutrition record = new Nutrition();
				record.setWater(decimal(data, HealthConstants.WaterIntake.AMOUNT));
				return record;
			}
		});
		DATA_MAP.put(HealthConstants.CaffeineIntake.HEALTH_DATA_TYPE, new Parser() {
			@Override
			public Record parse(HealthData data) {
				Nutrition record = new Nutrition();
				record.setCaffeine(decimal(data, HealthConstants.CaffeineIntake.AMOUNT));
				return record;
			}
		});
	}

	private static BigDecimal decimal(HealthData data, String field) {
		// Through the float's shortest text, so that 72.5 stays 72.5 and 0.1 does not grow digits.
		return new BigDecimal(String.valueOf(data.getFloat(field)));
	}

	/**
	 * Reads the rows of the data type updated after the given time (0 for all), adds a record for
	 * each to records and returns the newest update time seen (updatedAfter if no row is newer).
	 * The Samsung UUID becomes the activity ID, so a row read twice is the same record.
	 */
	static long read(HealthDataStore store, String dataType, long updatedAfter, List<Record> records) {
		Parser parser = DATA_MAP.get(dataType);
		long newest = updatedAfter;
		if(parser == null)
			return newest;
		HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
				.setDataType(dataType)
				.setFilter(HealthDataResolver.Filter.greaterThan(HealthConstants.Common.UPDATE_TIME, updatedAfter))
				.build();
		HealthDataResolver.ReadResult result = new HealthDataResolver(store, null).read(request).await();
		try {
			for(HealthData data : result) {
				Record record = parser.parse(data);
				record.setActivityID(data.getString(HealthConstants.Common.UUID));
				// The daily step count has a day time, which its parser uses, instead of a start time.
				if(!SHealthSubscription.DAILY_STEP_COUNT.equals(dataType))
					record.setTimestamp(new Date(data.getLong(HealthConstants.Common.START_TIME)));
				records.add(record);
				newest = Math.max(newest, data.getLong(HealthConstants.Common.UPDATE_TIME));
			}
		}
		finally {
			result.close();
		}
		return newest;
	}
}

/*
 * Maps health data type strings to read permission keys and back, and groups them by the app's
 * RecordType values and by two local enums. An instance just wraps an array of READ keys, built
 * from strings or passed in, and can list their type strings. Static helpers report which types
 * the parsers support, optionally narrowed to those the app declares in its manifest metadata. The
 * keys-for-group lookups return null for an unmapped input, while the string variant returns an
 * empty array.
 */
package com.belnovel.mobile.shealth;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.samsung.android.sdk.healthdata.HealthConstants;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionType;
import com.belnovel.mobile.record.Record.RecordType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class SHealthSubscription implements Serializable {
	/**
	 * ROUTINE in both enums and in the deprecated mapping uses this type;
	 * recordTypeForPermissionKey maps both it and the plain step count type to Routine.
	 */
	public static final String DAILY_STEP_COUNT = "com.samsung.shealth.step_daily_trend";
	/**
	 * Both constructors replace this initial empty array.
	 */
	PermissionKey[] permissionKeys = new PermissionKey[] {};

	/**
	 * A caller that passes an array keeps a reference to the same array, so later changes to it
	 * show through here.
	 */
	public SHealthSubscription(PermissionKey... permissionKeys) {
		this.permissionKeys = permissionKeys;
	}
	
	/**
	 * Initializes an SHealthSubscription with permission API strings to be used as subscription types
	 * @param permissionAPIString the API Strings for the subscription types
	 */
	public SHealthSubscription(String... permissionAPIString) {
		this.permissionKeys = getPermissionKeysFromStrings(permissionAPIString);
	}

	/**
	 * The union of the types the parsers map and the types they ignore, built as a new set on each
	 * call.
	 */
	public static Set<String> getSupportedSHealthDataTypes() {
		Set<String> set = new HashSet<>();
		set.addAll(SHealthDataParsers.DATA_MAP.keySet());
		set.addAll(SHealthDataParsers.IGNORE_TYPES);
        return set;
	}

	/**
	 * Keeps only the types listed in the app's read-permission metadata, a semicolon-separated
	 * string. Example: metadata "a;b" with supported {a, c} gives {a}. A missing key returns the
	 * full supported set, and so does any exception, such as a null metadata bundle.
	 */
	public static Set<String> getSupportedSHealthDataTypes(Context context) {
		Set<String> set = getSupportedSHealthDataTypes();
		try {
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			String permissions = app.metaData.getString("com.samsung.android.health.permission.read");
			if(permissions != null) {
				Set<String> available = new HashSet<>();
				available.addAll(Arrays.asList(permissions.split(";")));
				Set<String> filtered = new HashSet<>();
				for(String type : set)
					if(available.contains(type))
						filtered.add(type);
				return filtered;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return set;
	}
	
	/**
	 * Groups more types than permissionKeysForSubscriptionSet: Biometrics also covers temperature,
	 * heart rate, oxygen saturation and UV exposure, and Diabetes adds HbA1c. A RecordType not
	 * listed gives null.
	 */
	@Deprecated
	public static PermissionKey[] permissionKeysForRecordType(@NonNull RecordType recordType) {
		PermissionKey[] permissionKeys;
		switch(recordType) {
			case Biometrics:
				permissionKeys = new PermissionKey[] {
					new PermissionKey(HealthConstants.BloodPressure.HEALTH_DATA_TYPE, PermissionType.READ),
					new PermissionKey(HealthConstants.BodyTemperature.HEALTH_DATA_TYPE, PermissionType.READ),
					new PermissionKey(HealthConstants.HeartRate.HEALTH_DATA_TYPE, PermissionType.READ),
					new PermissionKey(HealthConstants.OxygenSaturation.HEALTH_DATA_TYPE, PermissionType.READ),
					new PermissionKey(HealthConstants.UvExposure.HEALTH_DATA_TYPE, PermissionType.READ)
				};
				break;
			case Diabetes:
				permissionKeys = new PermissionKey[] {
					new PermissionKey(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE, PermissionType.READ),
					new PermissionKey(HealthConstants.HbA1c.HEALTH_DATA_TYPE, PermissionType.READ)
				};
				break;
			case Weight:
				permissionKeys = new PermissionKey[] {
					new PermissionKey(HealthConstants.Weight.HEALTH_DATA_TYPE, PermissionType.READ)
				};
				break;
			case Routine:
				permissionKeys = new PermissionKey[] {
					new PermissionKey(SHealthSubscription.DAILY_STEP_COUNT, PermissionType.READ)
				};
				break;
			case Nutrition:
				permissionKeys = new PermissionKey[] {
					new PermissionKey(HealthConstants.FoodInfo.HEALTH_DATA_TYPE, PermissionType.READ),
					new PermissionKey(HealthConstants.FoodIntake.HEALTH_DATA_TYPE, PermissionType.READ),
					new PermissionKey(HealthConstants.WaterIntake.HEALTH_DATA_TYPE, PermissionType.READ),
					new PermissionKey(HealthConstants.CaffeineIntake.HEALTH_DATA_TYPE, PermissionType.READ)
				};
				break;
			case Fitness:
				permissionKeys = new PermissionKey[] {
					new PermissionKey(HealthConstants.Exercise.HEALTH_DATA_TYPE, PermissionType.READ)
				};
				break;
			case Sleep:
				permissionKeys = new PermissionKey[] {
					new PermissionKey(HealthConstants.Sleep.HEALTH_DATA_TYPE, PermissionType.READ),
					new PermissionKey(HealthConstants.SleepStage.HEALTH_DATA_TYPE, PermissionType.READ)
				};
				break;
			default:
				permissionKeys = null;
				break;
		}
		return permissionKeys;
	}
	
	/**
	 * The reverse of the deprecated mapping, keyed on the data type string; it also accepts the
	 * plain step count type, which neither forward mapping produces. Example: an HbA1c key gives
	 * Diabetes. An unknown type gives null.
	 */
	public static RecordType recordTypeForPermissionKey(PermissionKey permissionKey) {
		RecordType recordType;
		switch(permissionKey.getDataType()) {
			case HealthConstants.BloodGlucose.HEALTH_DATA_TYPE:
			case HealthConstants.HbA1c.HEALTH_DATA_TYPE:
				recordType = RecordType.Diabetes;
				break;
			case HealthConstants.Exercise.HEALTH_DATA_TYPE:
				recordType = RecordType.Fitness;
				break;
			case HealthConstants.StepCount.HEALTH_DATA_TYPE:
			case DAILY_STEP_COUNT:
				recordType = RecordType.Routine;
				break;
			case HealthConstants.Weight.HEALTH_DATA_TYPE:
				recordType = RecordType.Weight;
				break;
			case HealthConstants.BloodPressure.HEALTH_DATA_TYPE:
			case HealthConstants.UvExposure.HEALTH_DATA_TYPE:
			case HealthConstants.BodyTemperature.HEALTH_DATA_TYPE:
			case HealthConstants.HeartRate.HEALTH_DATA_TYPE:
			case HealthConstants.OxygenSaturation.HEALTH_DATA_TYPE:
				recordType = RecordType.Biometrics;
				break;
			case HealthConstants.WaterIntake.HEALTH_DATA_TYPE:
			case HealthConstants.FoodInfo.HEALTH_DATA_TYPE:
			case HealthConstants.FoodIntake.HEALTH_DATA_TYPE:
			case HealthConstants.CaffeineIntake.HEALTH_DATA_TYPE:
				recordType = RecordType.Nutrition;
				break;
			case HealthConstants.Sleep.HEALTH_DATA_TYPE:
			case HealthConstants.SleepStage.HEALTH_DATA_TYPE:
				recordType = RecordType.Sleep;
				break;
			default:
				recordType = null;
		}
		return recordType;
	}
	
	/**
	 * Differs from the deprecated mapping: DIABETES has blood glucose only, and BLOOD_PRESSURE is
	 * its own group rather than part of biometrics. A null argument throws when the switch runs.
	 */
	public static PermissionKey[] permissionKeysForSubscriptionSet(SHealthSubscriptionSet subscriptionSet) {
		PermissionKey[] permissionKeys;
		switch(subscriptionSet) {
			case ROUTINE:
				permissionKeys = new PermissionKey[] {
					new PermissionKey(DAILY_STEP_COUNT, PermissionType.READ)
				};
				break;
			case DIABETES:
				permissionKeys = new PermissionKey[] {
					new PermissionKey(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE, PermissionType.READ)
				};
				break;
			case WEIGHT:
				permissionKeys = new PermissionKey[] {
					new PermissionKey(HealthConstants.Weight.HEALTH_DATA_TYPE, PermissionType.READ)
				};
				break;
			case FITNESS:
				permissionKeys = new PermissionKey[] {
					new PermissionKey(HealthConstants.Exercise.HEALTH_DATA_TYPE, PermissionType.READ)
				};
				break;
			case SLEEP:
				permissionKeys = new PermissionKey[] {
					new PermissionKey(HealthConstants.Sleep.HEALTH_DATA_TYPE, PermissionType.READ),
					new PermissionKey(HealthConstants.SleepStage.HEALTH_DATA_TYPE, PermissionType.READ)
				};
				break;
			case NUTRITION:
				permissionKeys = new PermissionKey[] {
					new PermissionKey(HealthConstants.FoodInfo.HEALTH_DATA_TYPE, PermissionType.READ),
					new PermissionKey(HealthConstants.FoodIntake.HEALTH_DATA_TYPE, PermissionType.READ),
					new PermissionKey(HealthConstants.WaterIntake.HEALTH_DATA_TYPE, PermissionType.READ),
					new PermissionKey(HealthConstants.CaffeineIntake.HEALTH_DATA_TYPE, PermissionType.READ)
				};
				break;
			case BLOOD_PRESSURE:
				permissionKeys = new PermissionKey[] {
					new PermissionKey(HealthConstants.BloodPressure.HEALTH_DATA_TYPE, PermissionType.READ)
				};
				break;
			default:
				permissionKeys = null;
				break;
		}
		return permissionKeys;
	}
	
	/**
	 * Keeps the key order of the mapped array. Example: SLEEP gives the sleep and sleep stage type
	 * strings; a null key array gives an empty array.
	 */
	public static String[] permissionStringsForSubscriptionSet(SHealthSubscriptionSet  subscriptionSet) {
		ArrayList<String> ret = new ArrayList<>();
		PermissionKey[] permissions = permissionKeysForSubscriptionSet(subscriptionSet);
		if(permissions != null) {
			for(PermissionKey key : permissions)
				ret.add(key.getDataType());
		}
		return ret.toArray(new String[ret.size()]);
	}
	
	public PermissionKey[] permissionKeys() { return permissionKeys; }
	
	/**
	 * Returns an array of SHealth permission API strings
	 * @return the SHealth permission API strings
	 */
	public String[] permissionKeyStrings() {
		ArrayList<String> permissions = new ArrayList<>();
		for(PermissionKey p : this.permissionKeys)
			permissions.add(p.getDataType());
		return permissions.toArray(new String[] {});
	}
	
	/**
	 * Every string becomes a READ key as given, with no check against the supported types.
	 */
	private PermissionKey[] getPermissionKeysFromStrings(String... strings) {
		ArrayList<PermissionKey> permissions = new ArrayList<>();
		PermissionKey[] keys = new PermissionKey[] {};
		
		for(String s: strings) {
			permissions.add(new PermissionKey(s, PermissionType.READ));
		}
		
		return permissions.toArray(keys);
	}
	
	/**
	 * Groups accepted by permissionKeysForSubscriptionSet and permissionStringsForSubscriptionSet.
	 */
	public enum SHealthSubscriptionSet {
		ROUTINE,
		DIABETES,
		WEIGHT,
		FITNESS,
		SLEEP,
		NUTRITION,
		BLOOD_PRESSURE
	}
	
	/**
	 * Groups used for history, each constant carrying its own data type strings.
	 */
	public enum SHealthHistoricalSet {
		ROUTINE(DAILY_STEP_COUNT),
		FITNESS(HealthConstants.Exercise.HEALTH_DATA_TYPE);
		
		/**
		 * Filled once by the constructor; getDataTypes returns this same set, so every caller
		 * shares and can change it.
		 */
		final Set<String> dataTypes = new HashSet<>();
		SHealthHistoricalSet(String... dataTypes) {
			this.dataTypes.addAll(Arrays.asList(dataTypes));
		}
		
		public Set<String> getDataTypes() { return dataTypes; }
	}
}

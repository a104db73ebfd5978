/* Stand-in for the Samsung Health data SDK (see HealthDataStore): data type names and their fields. */
package com.samsung.android.sdk.healthdata;

/**
 * These interfaces hold only a few field names, unlike the Samsung Health SDK, which declares more
 * on each; Common there also has a create time and a device UUID.
 */
public class HealthConstants {

	public interface Common {
		String UUID = "datauuid";
		String UPDATE_TIME = "update_time";
		String START_TIME = "start_time";
		String END_TIME = "end_time";
	}

	public interface BloodPressure extends Common {
		String HEALTH_DATA_TYPE = "com.samsung.health.blood_pressure";
		String SYSTOLIC = "systolic";
		String DIASTOLIC = "diastolic";
		String PULSE = "pulse";
		String MEAN = "mean";
	}

	public interface BodyTemperature extends Common {
		String HEALTH_DATA_TYPE = "com.samsung.health.body_temperature";
		String TEMPERATURE = "temperature";
	}

	public interface HeartRate extends Common {
		String HEALTH_DATA_TYPE = "com.samsung.health.heart_rate";
		String HEART_RATE = "heart_rate";
	}

	public interface OxygenSaturation extends Common {
		String HEALTH_DATA_TYPE = "com.samsung.health.oxygen_saturation";
		String SPO2 = "spo2";
		String HEART_RATE = "heart_rate";
	}

	public interface UvExposure extends Common {
		String HEALTH_DATA_TYPE = "com.samsung.health.uv_exposure";
	}

	public interface BloodGlucose extends Common {
		String HEALTH_DATA_TYPE = "com.samsung.health.blood_glucose";
		String GLUCOSE = "glucose";
	}

	public interface HbA1c extends Common {
		String HEALTH_DATA_TYPE = "com.samsung.health.hba1c";
	}

	public interface Weight extends Common {
		String HEALTH_DATA_TYPE = "com.samsung.health.weight";
		String WEIGHT = "weight";
	}

	public interface FoodInfo extends Common {
		String HEALTH_DATA_TYPE = "com.samsung.health.food_info";
	}

	public interface FoodIntake extends Common {
		String HEALTH_DATA_TYPE = "com.samsung.health.food_intake";
		String CALORIE = "calorie";
	}

	public interface WaterIntake extends Common {
		String HEALTH_DATA_TYPE = "com.samsung.health.water_intake";
		String AMOUNT = "amount";
	}

	public interface CaffeineIntake extends Common {
		String HEALTH_DATA_TYPE = "com.samsung.health.caffeine_intake";
		String AMOUNT = "amount";
	}

	public interface Exercise extends Common {
		String HEALTH_DATA_TYPE = "com.samsung.health.exercise";
		String DURATION = "duration";
		String DISTANCE = "distance";
		String CALORIE = "calorie";
	}

	public interface Sleep extends Common {
		String HEALTH_DATA_TYPE = "com.samsung.health.sleep";
	}

	public interface SleepStage extends Common {
		String HEALTH_DATA_TYPE = "com.samsung.health.sleep_stage";
	}

	public interface StepCount extends Common {
		String HEALTH_DATA_TYPE = "com.samsung.health.step_count";
	}
}

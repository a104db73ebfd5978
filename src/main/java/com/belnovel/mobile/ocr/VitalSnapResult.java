/*
 * Holds OCR output as parallel arrays, with one result string and one unit code per recognised
 * field. toString joins the non-blank results with '#'. toRecord parses each result as a
 * BigDecimal and writes it by reflection into the record field named at the same index of the
 * peripheral's record map. When a unit code is present, it then re-applies that value with the
 * matching unit for thermometers, glucose meters and weight scales.
 */
package com.belnovel.mobile.ocr;

import com.belnovel.common.Log;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.lang.reflect.Field;
import java.math.BigDecimal;

public class VitalSnapResult {
	public String[] results;
	/**
	 * Each entry is an index into the peripheral type's unit enum values(); -1 means no unit.
	 */
	int[] units;
	int status;

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        // Blank results are skipped, so {"120", " ", "80"} becomes "120#80".
        for (String result : results) {
            if (result.trim().length() > 0) {
                sb.append(result)
                        .append('#');
            }
        }

        if (sb.length() > 0) {
            // Removes the trailing '#' appended after the last result.
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }
	
	Record toRecord(OCRPeripheral peripheral) {
		Log log = new Log(true);
		Record record = Record.newRecordFromPeripheral(peripheral);
		String[] recordMap = peripheral.getRecordMap();
		// i is incremented after both a successful parse and a NumberFormatException, which keeps
		// it aligned with recordMap and units.
		int i = 0;

		for (String result : results) {
			try {
				BigDecimal value = new BigDecimal(result);
				// getDeclaredField finds only fields declared directly on the record class, not
				// inherited ones.
				Field f = record.getRecordType().getRecordClass().getDeclaredField(recordMap[i]);
				f.setAccessible(true);
				f.set(record, value);
				if (units[i] != -1) {
					switch (peripheral.getType()) {
						case Thermometer:
							if (units[i] < Unit.Temperature.values().length) {
								Biometrics bioRecord = (Biometrics) record;
								Unit.Temperature unit = Unit.Temperature.values()[units[i]];
								// Passes the value just assigned by reflection back to the record
								// together with the unit.
								bioRecord.setTemperatureWithUnit(bioRecord.getTemperature(), unit);
							} else log.w("Unknown temperature unit: " + units[i]);
							break;
						case GlucoseMeter:
							if (units[i] < Unit.Glucose.values().length) {
								Diabetes diabetesRecord = (Diabetes) record;
								Unit.Glucose unit = Unit.Glucose.values()[units[i]];
								log.w("Found unit: " + unit.name());
								diabetesRecord.setBloodGlucoseWithUnit(diabetesRecord.getBloodGlucose(), unit);
							} else log.w("Unknown glucose unit: " + units[i]);
							break;
						case WeightScale:
							if (units[i] < Unit.Weight.values().length) {
								Weight weightRecord = (Weight) record;
								Unit.Weight unit = Unit.Weight.values()[units[i]];
								weightRecord.setWeightWithUnit(weightRecord.getWeight(), unit);
							} else log.w("Unknown weight unit: " + units[i]);
							break;
						default:
							log.w("Unable to convert units for peripheral type: " + peripheral.getPeripheralType());
					}
				}
			} catch (NumberFormatException nfe) {
				log.w("Could not format result " + result);
			} catch (Exception e) {
				// Any other failure, such as a missing field or a failed cast, abandons the whole
				// record and returns null.
				e.printStackTrace();
				return null;
			}
			i++;
		}

		return record;
	}
}

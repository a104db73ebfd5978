/*
 * Turns one blood-pressure payload into a record for the peripheral: the bytes are parsed into a
 * Measurement, and only a measurement that reports itself valid yields a record; otherwise null is
 * returned.
 */
package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

class BLEOmron9200TReadingController extends BleOmronReadingController {

    @Override
    Record createRecord(final byte[] value, final BluetoothPeripheral peripheral) {
        BLEStandard.BloodPressureService.Measurement measurement = new BLEStandard.BloodPressureService.Measurement();
        BLEStandard.BloodPressureService.Measurement.parse(value, measurement);
        if (measurement.isValid()) {
            return measurement.toRecord(peripheral);
        } else{
            return null;
        }
    }
}

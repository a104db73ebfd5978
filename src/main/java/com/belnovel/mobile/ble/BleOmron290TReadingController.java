package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

/**
 * Reading controller for the Omron 290T, which reports weight measurements
 */
class BleOmron290TReadingController extends BleOmronReadingController {

    @Override
    Record createRecord(byte[] data, BluetoothPeripheral peripheral) {
        // Parses the payload as a standard weight measurement and builds the record for this
        // peripheral.
        BLEStandard.WeightService.Measurement measurement = BLEStandard.WeightService.Measurement.parse(data);
        return measurement.toRecord(peripheral);
    }
}

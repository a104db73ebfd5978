package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Record;

/**
 * This controller performs the necessary actions to successfully read
 * a weight scale.
 */
class RxBleOmron290TReadingController extends RxBleOmronController {
    @Override
    protected ControllerMode operation() {
        return ControllerMode.READ;
    }

    @Override
    Record parseRecord(byte[] bytes) {
        // Bytes are parsed as a weight measurement before a record is built for
        // bluetoothPeripheral.
        BLEStandard.WeightService.Measurement m = BLEStandard.WeightService.Measurement.parse(bytes);
        return m.toRecord(bluetoothPeripheral);
    }

}

package com.belnovel.mobile.ble;

import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

/**
 * This controller performs the necessary actions to successfully read
 * a blood pressure monitor.
 */
class RxBleWelchAllynBPReadingController extends RxBleWelchAllynReadingController {
    @Override
    Record parseRecord(byte[] response) {
        // Set systolic and diastolic measurements
        Biometrics record = new Biometrics(bluetoothPeripheral);
        // Format code 18 at byte offsets 1, 3 and 11 gives systolic, diastolic and heart rate.
        // Each field takes whatever the read returns.
        record.setSystolic(BLEStandard.Util.readBigDecimalFromCharacteristic(response, 18, 1));
        record.setDiastolic(BLEStandard.Util.readBigDecimalFromCharacteristic(response, 18, 3));

        // Set resting heartrate measurement
        record.setRestingHeartrate(BLEStandard.Util.readBigDecimalFromCharacteristic(response, 18, 11));

        // Timestamp is stored as an offset from 2010
        record.setTimestamp(BaseWelchAllynController.getDateFrom2010Offset(BLEStandard.Util.readBigDecimalFromCharacteristic(response, 20, 7)));

        // Always non-null, so isValidRecord never drops a blood pressure reading.
        return record;
    }
}

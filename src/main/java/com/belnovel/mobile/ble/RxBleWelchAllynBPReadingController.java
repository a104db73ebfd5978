package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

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
        // UINT16 values at byte offsets 1, 3 and 11 give systolic, diastolic and heart rate.
        // Each field takes whatever the read returns.
        record.setSystolic(BLEStandard.Util.readBigDecimalFromCharacteristic(response, BluetoothGattCharacteristic.FORMAT_UINT16, BaseWelchAllynController.WELCH_ALLYN_READING_SYSTOLIC_OFFSET));
        record.setDiastolic(BLEStandard.Util.readBigDecimalFromCharacteristic(response, BluetoothGattCharacteristic.FORMAT_UINT16, BaseWelchAllynController.WELCH_ALLYN_READING_DIASTOLIC_OFFSET));

        // Set resting heartrate measurement
        record.setRestingHeartrate(BLEStandard.Util.readBigDecimalFromCharacteristic(response, BluetoothGattCharacteristic.FORMAT_UINT16, BaseWelchAllynController.WELCH_ALLYN_READING_HEART_RATE_OFFSET));

        // Timestamp is stored as an offset from 2010
        record.setTimestamp(BaseWelchAllynController.getDateFrom2010Offset(BLEStandard.Util.readBigDecimalFromCharacteristic(response, BluetoothGattCharacteristic.FORMAT_UINT32, BaseWelchAllynController.WELCH_ALLYN_READING_TIMESTAMP_FOR_BP_OFFSET)));

        // Always non-null, so isValidRecord never drops a blood pressure reading.
        return record;
    }
}

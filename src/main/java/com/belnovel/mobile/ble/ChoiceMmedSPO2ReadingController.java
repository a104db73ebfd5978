/*
 * Decodes a notification into a Biometrics record, with oxygen saturation taken from byte 3 and
 * pulse from byte 4, both read as unsigned single bytes. Null is returned when either value is
 * missing or zero, which the shared flow treats as a read failure.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import java.math.BigDecimal;
import java.util.Arrays;

class ChoiceMmedSPO2ReadingController extends ChoiceMMedReadingController {

    @Override
    protected Record createRecord(BluetoothGattCharacteristic characteristic) {
        Log.d("Creating record: " + Arrays.toString(characteristic.getValue()));
        BigDecimal spo2Level = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8, 3);
        BigDecimal pulse = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT8, 4);
        // The record is built before validation and discarded if either value fails the check.
        Biometrics biometrics = new Biometrics(bluetoothPeripheral);
        // For example, bytes of 97 and 72 produce a record, while a pulse byte of 0 produces null.
        if (spo2Level != null && spo2Level.compareTo(BigDecimal.ZERO) > 0 && pulse != null && pulse.compareTo(BigDecimal.ZERO) > 0) {
            biometrics.setSpo2(spo2Level);
            biometrics.setRestingHeartrate(pulse);
        } else {
            biometrics = null;
        }
        return biometrics;
    }

}

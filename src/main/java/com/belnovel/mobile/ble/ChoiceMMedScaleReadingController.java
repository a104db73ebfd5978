/*
 * Decodes a weight notification into a Weight record for the shared reading flow. A missing or
 * non-positive value returns null, which the flow reports as a read failure.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;

class ChoiceMMedScaleReadingController extends ChoiceMMedReadingController {

    @Override
    protected Record createRecord(BluetoothGattCharacteristic characteristic) {
        Weight weight = null;
        // weight is a uint16 starting at byte 5, scaled by 10
        BigDecimal weightKg = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16, 5);
        if (weightKg != null) {
            // movePointLeft(1) divides by ten, so a raw 705 becomes 70.5 kg.
            weightKg = weightKg.movePointLeft(1);
        }

        // A weight of zero is rejected the same way as a missing one.
        if (weightKg != null && weightKg.compareTo(BigDecimal.ZERO) > 0) {
            weight = new Weight(bluetoothPeripheral);
            weight.setWeight(weightKg);
        }
        return weight;
    }

}

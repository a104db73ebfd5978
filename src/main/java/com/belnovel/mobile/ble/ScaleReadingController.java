/*
 * Reads a scale's weight from GATT notifications. A notification is accepted only if it is long
 * enough, its first byte equals 0xcf, and no non-zero weight has been read yet. An accepted
 * notification is decoded into weightKg, added to records as a Weight, and the read is reported as
 * a success.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;

/**
 * ScaleReadingController is the base controller for BLE Scales. Its default
 * behavior is to subscribe for notifications from the weight characteristic
 * and parse it to retrieve weight reading.
 *
 * @see BluetoothReadingController
 */
class ScaleReadingController extends BluetoothReadingController {
    /**
     * Minimum notification length, enough for the 16-bit value read at offset 4.
     */
    private final int VALID_DATA_LENGTH = 6;
    /**
     * Starts at zero and acts as the "already read" flag. A decoded zero weight leaves it at zero,
     * so a later notification can add another record.
     */
    private BigDecimal weightKg;

    ScaleReadingController() {
        this.weightKg = BigDecimal.ZERO;
    }

    @Override
    protected void onCharacteristicChanged(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic) {
        // equals on BigDecimal compares scale too. weightKg is only ever zero here as
        // BigDecimal.ZERO, whose scale matches.
        if(characteristic.getValue().length >= VALID_DATA_LENGTH &&
           weightKg.equals(BigDecimal.ZERO) &&
           (short)(characteristic.getValue()[0] & 0xFF) == 0xcf) {

            // Marks the controller as reading before the record is built and success is reported.
            setState(BluetoothController.ControllerState.READING);

            weightKgReadingFromData(characteristic);

            Weight weight = new Weight(bluetoothPeripheral);
            weight.setWeight(weightKg);
            this.records.add(weight);

            handleSuccess();
        }
    }

    private void weightKgReadingFromData(BluetoothGattCharacteristic characteristic) {

        // The raw value is in tenths of a kilogram; for example, 725 becomes 72.5 kg.
        this.weightKg = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16, 4, true);
        this.weightKg = this.weightKg.movePointLeft(1);
        this.weightKg = this.weightKg.setScale(1, BigDecimal.ROUND_HALF_UP);
    }
}

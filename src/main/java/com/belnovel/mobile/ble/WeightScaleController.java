package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Weight;

/**
 * This class is a helper for parsing weight scale data into weight records
 *
 */
class WeightScaleController extends BluetoothReadingController {

    /**
     * Called when connection lost. Reports the reading as successful.
     */
    @Override
    void onGattDisconnected(RxBleDevice device, RxBleConnection gatt, int status) {

        // Any disconnect, whatever its status, finishes the reading with the records gathered so
        // far.
        handleSuccess();

    }

    /**
     * Called by bluetooth to notify change in a given characteristic. This class uses it to parse and
     * save values.
     */
    @Override
    void onCharacteristicChanged(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic) {

        // Empty notifications are skipped. Each non-empty one adds one Weight record.
        if (characteristic.getValue().length > 0) {

            Weight weight = BLEStandard.WeightService.Measurement.parse(characteristic.getValue()).toRecord(getBluetoothPeripheral());
            records.add(weight);
        }
    }

}

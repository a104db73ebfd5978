package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

import rx.Observable;
import rx.functions.Func1;

/**
 * Steps shared by the A&D controllers: setting the peripheral's clock and receiving its readings.
 */
abstract class RxBaseADController extends RxBleController {

    /**
     * Writes the current time to the Date Time characteristic; emits once the write is done.
     */
    Observable<byte[]> writeTime(final RxBleDevice device, final RxBleConnection connection) {
        return findRxCharacteristic(connection, CompatBluetoothUuid.getParcelUUIDfrom16BitCode(BLEStandard.DateTime.UUID).getUuid())
            .flatMap(new Func1<BluetoothGattCharacteristic, Observable<byte[]>>() {
                @Override
                public Observable<byte[]> call(BluetoothGattCharacteristic characteristic) {
                    return writeRxCharacteristic(device, connection, characteristic, BLEStandard.CurrentTimeService.getCurrentTime());
                }
            });
    }

    /**
     * Enables the peripheral's measurement characteristic and emits each value it sends.
     */
    Observable<byte[]> subscribeForReadings(final RxBleDevice device, final RxBleConnection connection) {
        return findRxCharacteristic(connection, bluetoothPeripheral.getCharacteristic())
            .flatMap(new Func1<BluetoothGattCharacteristic, Observable<byte[]>>() {
                @Override
                public Observable<byte[]> call(BluetoothGattCharacteristic characteristic) {
                    return doRxCharacteristicAction(device, connection, characteristic);
                }
            });
    }
}

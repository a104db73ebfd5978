package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Record;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func3;

/**
 * Base class to be extended by all Omron controllers
 */
abstract class RxBleOmronController extends RxBleController {
    // The sequence of calls to connect with the Bluetooth peripheral is as follows:
    //    Step 1. Subscribe to Current Time (0x2A2B) and write the time
    //    Step 2. Subscribe to Battery Level (0x2A19)
    //    Step 3. Subscribe to the measurement characteristic
    //    Step 4. Wait for the measurement notification

    /**
     * Make a connection with the Bluetooth peripheral
     *
     * @param device RxBleDevice
     */
    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {
        return connectRxGatt(device, false)
            .flatMap(new Func1<RxBleConnection, Observable<Record>>() {
                @Override
                public Observable<Record> call(final RxBleConnection connection) {
                    // combineLatest calls the combiner only after time, battery and measurement
                    // setup have each emitted once. It calls it again whenever any of them emits
                    // later.
                    return
                        // Combine the next 3 observables so that they execute together
                        Observable.combineLatest(
                            // Step 1, update time
                            updateTime(device, connection),
                            // Step 2, subscribe for battery level
                            registerBattery(device, connection),
                            // Step 3, subscribe for measurement
                            registerMeasurement(device, connection),
                            new Func3<byte[], byte[], Observable<byte[]>, Observable<byte[]>>() {
                                @Override
                                public Observable<byte[]> call(byte[] timeBytes, byte[] batteryBytes, final Observable<byte[]> measurements) {
                                    // The notification stream from step 3 is passed on, so step 4
                                    // reads from notifications that are already enabled.
                                    return
                                        // Step 4, wait for the measurement
                                        findRxCharacteristic(connection, CompatBluetoothUuid.getParcelUUIDfrom16BitCode(bluetoothPeripheral.getCharacteristicUUID()).getUuid())
                                            .flatMap(new Func1<BluetoothGattCharacteristic, Observable<byte[]>>() {
                                                @Override
                                                public Observable<byte[]> call(BluetoothGattCharacteristic characteristic) {
                                                    // getNotificationFromObservable receives the
                                                    // characteristic found here together with the step 3
                                                    // stream.
                                                    return getNotificationFromObservable(device, connection, characteristic, measurements);
                                                }
                                            });
                                }
                            })
                            .switchMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                                @Override
                                public Observable<byte[]> call(Observable<byte[]> observable) {
                                    // Flattens the latest stream built by the combiner into its
                                    // byte arrays; a new one, as after a battery notification,
                                    // replaces the last, so a measurement is read only once.
                                    return observable;
                                }
                            })
                            .filter(new Func1<byte[], Boolean>() {
                                @Override
                                public Boolean call(byte[] bytes) {
                                    return isValidBytes(bytes);
                                }})
                            .map(new Func1<byte[], Record>() {
                                @Override
                                public Record call(byte[] bytes) {
                                    return parseRecord(bytes);
                                }})
                            .filter(new Func1<Record, Boolean>() {
                                @Override
                                public Boolean call(Record record) {
                                    // Unlike the base chain there is no timeout. Records flow
                                    // until disconnectSubject emits.
                                    return isValidRecord(record);
                                }})
                        .takeUntil(disconnectSubject);
                }
            });
    }

    /**
     * Registers for notifications on the current time characteristic,
     * then writes the current time to it.
     */
    private Observable<byte[]> updateTime(final RxBleDevice device, final RxBleConnection connection) {
        return findRxCharacteristic(connection, CompatBluetoothUuid.getParcelUUIDfrom16BitCode(BLEStandard.CurrentTimeService.CurrentTime.UUID).getUuid())
            .flatMap(new Func1<BluetoothGattCharacteristic, Observable<byte[]>>() {
                @Override
                public Observable<byte[]> call(final BluetoothGattCharacteristic characteristic) {
                    // The time is written only after notification setup emits. The emitted
                    // observable itself is not used.
                    return registerTime(device, connection, characteristic)
                        .flatMap(
                            new Func1<Observable<byte[]>, Observable<byte[]>>() {
                                @Override
                                public Observable<byte[]> call(Observable<byte[]> observable) {
                                    return writeTime(device, connection, characteristic);
                                }
                            });
                }
            });
    }

    /**
     * Writes the current time to the device
     */
    private Observable<byte[]> writeTime(final RxBleDevice device, final RxBleConnection connection, final BluetoothGattCharacteristic characteristic) {
        // Tell the characteristic to be properly written with current time
        // And also pass it down the pipeline to be written to the peripheral
        BLEStandard.CurrentTimeService.setCurrentTime(characteristic);
        // setCurrentTime must run first because it fills the value that is sent here.
        return writeRxCharacteristic(device, connection, characteristic, characteristic.getValue());
    }

    /**
     * Simple registration for the time service.
     */
    private Observable<Observable<byte[]>> registerTime(final RxBleDevice device, final RxBleConnection connection, final BluetoothGattCharacteristic characteristic) {
        return setupRxNotification(device, connection, characteristic);
    }

    /**
     * Simple registration for the battery service.
     */
    private Observable<byte[]> registerBattery(final RxBleDevice device, final RxBleConnection connection) {
        return findRxCharacteristic(connection, CompatBluetoothUuid.getParcelUUIDfrom16BitCode(BLEStandard.BatteryService.Level.UUID).getUuid())
            .flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                @Override
                public Observable<Observable<byte[]>> call(final BluetoothGattCharacteristic characteristic) {
                    return setupRxNotification(device, connection, characteristic);
                }
            })
            .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                @Override
                public Observable<byte[]> call(Observable<byte[]> observable) {
                    // Emits battery notification values. Until the first one arrives,
                    // combineLatest never starts step 4.
                    return observable;
                }
            });
    }

    /**
     * Subscribe for the measurement characteristic notifications.
     */
    private Observable<Observable<byte[]>> registerMeasurement(final RxBleDevice device, final RxBleConnection connection) {
        // Same characteristic that step 4 looks up again.
        return findRxCharacteristic(connection, CompatBluetoothUuid.getParcelUUIDfrom16BitCode(bluetoothPeripheral.getCharacteristicUUID()).getUuid())
            .flatMap(new Func1<BluetoothGattCharacteristic, Observable<Observable<byte[]>>>() {
                @Override
                public Observable<Observable<byte[]>> call(final BluetoothGattCharacteristic characteristic) {
                    return setupRxNotification(device, connection, characteristic);
                }
            });
    }

}

package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.polidea.rxandroidble.exceptions.BleDisconnectedException;
import com.belnovel.mobile.record.Record;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Base class to be extended by all other controllers that make a connection
 * with a BLE peripheral and need to read a response.
 *
 * RxAndroidBle is built on top of RxJava. This allows our code to be more concise
 * and robust combining RxJava/RxAndroid with the library.
 *
 * Subclasses must implement parseRecord, which parses bytes into a useable record,
 * and may override prepareRxConnection to customize the connection to a peripheral.
 */
abstract class RxBleController extends BluetoothController {
    /**
     * Prepare the subscription to the requested peripheral
     *
     * This default method should perform all actions necessary to read a peripheral.
     * This should not start or stop the scan as that is done by the abstract class.
     *
     * @param device RxBleDevice
     */
    Observable<Record> prepareRxConnection(final RxBleDevice device) {
        // Default chain: connect, discover, find the characteristic from the peripheral's 16-bit
        // code, act on it, then filter and parse. The timeout restarts after each record, so any
        // longer gap ends the stream with an error.
        return connectRxGatt(device, false)
            .flatMap(new Func1<RxBleConnection, Observable<Record>>() {
                @Override
                public Observable<Record> call(final RxBleConnection connection) {
                    return discoverRxServices(device, connection)
                        .flatMap(new Func1<RxBleDeviceServices, Observable<BluetoothGattCharacteristic>>() {
                            @Override
                            public Observable<BluetoothGattCharacteristic> call(RxBleDeviceServices rxBleDeviceServices) {
                                return findRxCharacteristic(connection, CompatBluetoothUuid.getParcelUUIDfrom16BitCode(bluetoothPeripheral.getCharacteristicUUID()).getUuid());
                            }
                        })
                        .flatMap(new Func1<BluetoothGattCharacteristic, Observable<byte[]>>() {
                            @Override
                            public Observable<byte[]> call(BluetoothGattCharacteristic characteristic) {
                                return doRxCharacteristicAction(device, connection, characteristic)
                                    .onErrorResumeNext(RxBleController.<byte[]>endOnDisconnect());
                            }})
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
                                return isValidRecord(record);
                            }})
                            .timeout(bluetoothPeripheral.getReadingTimeoutInterval().intValue(), TimeUnit.SECONDS)
                        .takeUntil(disconnectSubject);
                }
            });
    }

    /**
     * Scan for the device and begin the connection
     */
    @Override
    protected void beginScan() {
        // The subscription is held in clientSubscriptions with the others.
        clientSubscriptions.add(
        prepareScanDevice()
            .doOnNext(new Action1<RxBleDevice>() {
                @Override
                public void call(RxBleDevice device) {
                    // Stored before connecting, so the device is set even if the connection fails.
                    bluetoothDevice = device;
                }
            })
            .flatMap(new Func1<RxBleDevice, Observable<Record>>() {
                @Override
                public Observable<Record> call(RxBleDevice device) {
                    return prepareRxConnection(device);
                }
            })
            .retry(numberOfGattConnectRetriesAllowed)
            .subscribeOn(Schedulers.io())
            .toList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new Action1<List<Record>>() {
                    @Override
                    public void call(List<Record> rs) {
                        // Replaces, not appends, records from an earlier run.
                        records.clear();
                        records.addAll(rs);
                        handleSuccess();
                    }},
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleThrowable(throwable);
                    }
                })
        );
    }


    // Method needed to parse future byte arrays into useable records
    // Examples are: Weight, Pulse Ox, Temperature, Biometrics
    abstract Record parseRecord(final byte[] bytes);

    /**
     * Null or empty arrays are dropped before parsing.
     */
    Boolean isValidBytes(final byte[] bytes) {
        return bytes != null && bytes.length > 0;
    }

    /**
     * parseRecord may return null to skip a reading.
     */
    Boolean isValidRecord(final Record record) {
        return record != null;
    }

    @Override
    void onPeripheralFound(RxBleDevice device, final byte[] scanRecord) {
        // Only the first discovery stops the scan and notifies the listener. Later calls do
        // nothing.
        if (!peripheralFound) {
            this.bluetoothDevice = device;
            peripheralFound = true;
            stopScan();

            if (bluetoothControllerListener != null) {
                bluetoothControllerListener.onPeripheralFound(this, device.getBluetoothDevice());
            }
        }
    }

    /**
     * A peripheral that drops the link once it is done may be reported by RxAndroidBle, as
     * BleDisconnectedException, before disconnectSubject: that ends the stream instead of failing it.
     */
    static <T> Func1<Throwable, Observable<T>> endOnDisconnect() {
        return new Func1<Throwable, Observable<T>>() {
            @Override
            public Observable<T> call(Throwable throwable) {
                return throwable instanceof BleDisconnectedException ? Observable.<T>empty() : Observable.<T>error(throwable);
            }
        };
    }
}

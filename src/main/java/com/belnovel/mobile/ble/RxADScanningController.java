/*
 * Empties a scanner's stored-reading buffer through one custom characteristic; it emits no
 * records. After connecting, it waits for the bond receiver to emit the device, then discovers
 * services, writes the time, writes a check command, reads the characteristic and writes a delete
 * command. Each step is chained on the emission of the one before it, and the bytes that step
 * emitted are ignored. The first response to the delete write ends the chain, and an empty stream
 * follows in its place. The stream also ends early if disconnectSubject emits.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.belnovel.mobile.record.Record;

import java.util.UUID;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * This controller performs the necessary actions to successfully read
 * a scanner that uses a custom service.
 */
class RxADScanningController extends RxBaseADController {
    /**
     * Command bytes that checkReadingBuffer writes to the custom characteristic before anything is
     * read.
     */
    private static final byte[] CHECK_BUFFER_COMMAND = new byte[] {0x02, 0x00, (byte)0xD6};

    /**
     * Command bytes that clearBuffer writes only after readCustomService has emitted, so the
     * buffer is read before it is deleted.
     */
    private static final byte[] DELETE_BUFFER_COMMAND = new byte[] {0x03, 0x01, (byte)0xA6, 0x00};

    @Override
    protected ControllerMode operation() {
        return ControllerMode.SCAN;
    }

    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {
        // Discovery and every later write are nested inside the bond emission, so no GATT work
        // starts until the device reports a bond. Each bond emission starts one full chain.
        return connectRxGatt(device, false)
            .flatMap(new Func1<RxBleConnection, Observable<byte[]>>() {
                @Override
                public Observable<byte[]> call(final RxBleConnection connection) {
                    return
                        RxBondReceiver.asObservable(device)
                        .doOnNext(new Action1<RxBleDevice>() {
                            @Override
                            public void call(RxBleDevice device) {
                                Log.d("On bonded: "+device.getMacAddress());
                            }
                        })
                        .flatMap(new Func1<RxBleDevice, Observable<byte[]>>() {
                            @Override
                            public Observable<byte[]> call(RxBleDevice device) {
                                return discoverRxServices(device, connection)
                                    .flatMap(new Func1<RxBleDeviceServices, Observable<byte[]>>() {
                                        @Override
                                        public Observable<byte[]> call(RxBleDeviceServices services) {
                                            return writeTime(device, connection);
                                        }
                                    })
                                    .flatMap(new Func1<byte[], Observable<byte[]>>() {
                                        @Override
                                        public Observable<byte[]> call(byte[] bytes) {
                                            // Only writeTime emitting starts this step; the bytes
                                            // written for the time are not used.
                                            return checkReadingBuffer(device, connection);
                                        }
                                    })
                                    .flatMap(new Func1<byte[], Observable<byte[]>>() {
                                        @Override
                                        public Observable<byte[]> call(byte[] bytes) {
                                            return readCustomService(device, connection);
                                        }
                                    })
                                    .flatMap(new Func1<byte[], Observable<byte[]>>() {
                                        @Override
                                        public Observable<byte[]> call(byte[] bytes) {
                                            return clearBuffer(device, connection);
                                        }
                                    });
                            }
                        });
                }
            })
            .first()
            .flatMap(new Func1<byte[], Observable<Record>>() {
                // first() above keeps only the first delete response and unsubscribes from the
                // rest. If the chain completes without emitting anything, first() signals
                // NoSuchElementException instead.
                @Override
                public Observable<Record> call(byte[] ignored) {
                    // Nothing is parsed here, so complete without emitting records.
                    return Observable.empty();
                }
            })
            .takeUntil(disconnectSubject);
    }

    /**
     * Looks up the same characteristic UUID as readCustomService and clearBuffer, and writes
     * CHECK_BUFFER_COMMAND to it. The write's result is emitted as bytes, which the next step
     * ignores.
     */
    Observable<byte[]> checkReadingBuffer(final RxBleDevice device, final RxBleConnection connection) {
        final UUID characteristicUUID = UUID.fromString("233BF001-5A34-1B6D-975C-000D5690ABE4");
        return findRxCharacteristic(connection, characteristicUUID)
            .flatMap(new Func1<BluetoothGattCharacteristic, Observable<byte[]>>() {
                @Override
                public Observable<byte[]> call(BluetoothGattCharacteristic characteristic) {
                    return writeRxCharacteristic(device, connection, characteristic, CHECK_BUFFER_COMMAND);
                }
            });
    }

    /**
     * The bytes read here are handed on, but clearBuffer is started without looking at them, so
     * the buffer contents are not parsed into records.
     */
    Observable<byte[]> readCustomService(final RxBleDevice device, final RxBleConnection connection) {
        final UUID characteristicUUID = UUID.fromString("233BF001-5A34-1B6D-975C-000D5690ABE4");
        return findRxCharacteristic(connection, characteristicUUID)
            .flatMap(new Func1<BluetoothGattCharacteristic, Observable<byte[]>>() {
                @Override
                public Observable<byte[]> call(BluetoothGattCharacteristic characteristic) {
                    return readRxCharacteristic(device, connection, characteristic);
                }
            });
    }

    /**
     * Writes DELETE_BUFFER_COMMAND to the shared characteristic; its emission is the one first()
     * waits for.
     */
    Observable<byte[]> clearBuffer(final RxBleDevice device, final RxBleConnection connection) {
        final UUID characteristicUUID = UUID.fromString("233BF001-5A34-1B6D-975C-000D5690ABE4");
        return findRxCharacteristic(connection, characteristicUUID)
            .flatMap(new Func1<BluetoothGattCharacteristic, Observable<byte[]>>() {
                @Override
                public Observable<byte[]> call(BluetoothGattCharacteristic characteristic) {
                    return writeRxCharacteristic(device, connection, characteristic, DELETE_BUFFER_COMMAND);
                }
            });
    }

    @Override
    Record parseRecord(byte[] bytes) {
        // prepareRxConnection here never maps bytes through parseRecord, so this null is not part
        // of its own pipeline.
        return null;
    }
}

/*
 * Reads one weight from a scale: it connects, discovers services, writes the time, then subscribes
 * for readings, each step starting only after the previous one emits. Readings are dropped if
 * empty, turned into a Weight by parseRecord, and dropped again if the record is null. Only the
 * first record that gets through is kept, and once it is delivered the controller triggers a
 * disconnect.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;
import java.util.Date;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Func1;

/**
 * This controller performs the necessary actions to successfully read
 * a scale.
 */
class RxADScaleReadingController extends RxBaseADController {
    @Override
    protected ControllerMode operation() {
        return ControllerMode.READ;
    }

    @Override
    Observable<Record> prepareRxConnection(final RxBleDevice device) {
        return connectRxGatt(device, false)
            .flatMap(new Func1<RxBleConnection, Observable<byte[]>>() {
                @Override
                public Observable<byte[]> call(final RxBleConnection connection) {
                    return discoverRxServices(device, connection)
                        .flatMap(new Func1<RxBleDeviceServices, Observable<byte[]>>() {
                            @Override
                            public Observable<byte[]> call(RxBleDeviceServices services) {
                                return writeTime(device,connection);
                            }})

                        .flatMap(new Func1<byte[], Observable<byte[]>>() {
                            @Override
                            public Observable<byte[]> call(byte[] bytes) {
                                return subscribeForReadings(device, connection);
                            }});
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
            .first()
            .doOnCompleted(new Action0() {
                @Override
                public void call() {
                    // Runs when first() completes after passing on one valid record, so the link
                    // is closed only once a weight has been delivered.
                    triggerDisconnect();
                }
            })
            .takeUntil(disconnectSubject);
    }

    @Override
    Record parseRecord(byte[] response) {
        // Built before parsing so that a good reading fills it in, while a failed weight read
        // swaps it for null.
        Weight record = new Weight(bluetoothPeripheral);

        // The timestamp starts at byte offset 3, after the flag byte and the two weight bytes.
        Date timestamp = BLEStandard.DateTime.parse(3, response);
        // Reads a SINT16 at byte offset 1. A null result means the weight could not be read.
        BigDecimal weight = BLEStandard.Util.readBigDecimalFromCharacteristic(response, BluetoothGattCharacteristic.FORMAT_SINT16, 1);

        // The raw value is in tenths, so a raw 1234 becomes 123.4 once the point moves left. Bit 0
        // of the flag byte marks pounds: 0x03 & 1 is 1, so the value is converted and rounded half
        // up to one decimal, while 0x02 leaves it as it is.
        if (weight != null) {
            // Convert to readable weight scale
            weight = weight.movePointLeft(1);

            // If Weight is in pounds, convert to kilograms and round
            if ((response[0] & 1) == 1) {
                weight = Unit.Weight.Pounds
                    .convert(weight, Unit.Weight.Kilograms)
                    .setScale(1, BigDecimal.ROUND_HALF_UP);
            }

            record.setWeight(weight);
            record.setTimestamp(timestamp);
        }
        else {
            Log.d("Unable to parse weight");
            // Returning null instead of a half-filled record means the isValidRecord filter gets
            // null for this reading.
            record = null;
        }


        return record;
    }

}

/*
 * Reads one temperature from a thermometer over RxAndroidBle. The connection stream is cut to its
 * first record, and each accepted byte array becomes a Biometrics record.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import java.math.BigDecimal;

import rx.Observable;

/**
 * RxThermometerReadingController is a RxBleReadingController specialized for
 * Bluetooth thermometers using the RxAndroidBLE library.
 *
 * @see RxBleReadingController
 */
class RxThermometerReadingController extends RxBleReadingController {

    /**
     * Allows two GATT connect retries instead of the base class default.
     */
    RxThermometerReadingController() {
        this.numberOfGattConnectRetriesAllowed = 2;
    }

    @Override
    Observable<Record> prepareRxConnection(RxBleDevice device) {
        // take(1) completes the stream after the first record, so later notifications are ignored.
        return super.prepareRxConnection(device).take(1);
    }

    @Override
    Record parseRecord(byte[] bytes) {

        Biometrics bio = new Biometrics(this.bluetoothPeripheral);

        // reading from data
        BigDecimal temp = BLEStandard.Util.readBigDecimalFromCharacteristic(bytes, BluetoothGattCharacteristic.FORMAT_FLOAT, 1);
        // Rounds in two steps. For example, 36.749 becomes 36.75 and then 36.8, whereas a single
        // rounding would give 36.7.
        temp = temp.setScale(2, BigDecimal.ROUND_HALF_UP).setScale(1, BigDecimal.ROUND_HALF_UP);
        bio.setTemperature(temp);

        return bio;
    }

    @Override
    protected Boolean isValidBytes(byte[] bytes) {
        // A FLOAT read at offset 1 needs bytes 1 to 4, and the check asks for at least 6.
        return super.isValidBytes(bytes) && bytes.length >= 6;
    }
}

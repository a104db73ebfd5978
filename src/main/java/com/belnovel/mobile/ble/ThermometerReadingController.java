/*
 * Base controller that reads one temperature from GATT notifications. A notification of at least
 * six bytes is accepted only while no temperature of 1 degree or more is stored. The value is
 * decoded as a FLOAT at offset 1, rounded to one decimal, added to records as Biometrics, and the
 * read is reported as a success. Subclasses reuse temperatureReadingFromData and the temperature
 * field.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;

import java.math.BigDecimal;

/**
 * ThermometerReadingController is the base controller for BLE Thermometers.
 *
 * Its default behavior is to subscribe for indications from the
 * temperature characteristic and parse it to retrieve temperature reading.
 *
 * @see BluetoothReadingController
 */
class ThermometerReadingController extends BluetoothReadingController {
    /**
     * A FLOAT at offset 1 needs bytes 1 to 4; the check asks for at least 6.
     */
    private final int VALID_DATA_LENGTH = 6;
    /**
     * Package-visible so subclasses can read it. It also serves as the "already read" flag through
     * intValue() == 0.
     */
    BigDecimal temperature;

    /**
     * Zero delay, so service discovery is requested without waiting after connecting.
     */
    protected static final int DELAY_BEFORE_CALLING_DISCOVER_SERVICES_MS = 0;

    ThermometerReadingController() {
        this.temperature = new BigDecimal(0);
        this.delayBeforeCallingDiscoverSevicesInMs = DELAY_BEFORE_CALLING_DISCOVER_SERVICES_MS;
    }

    @Override
    protected void onCharacteristicChanged(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic) {
        // intValue truncates, so a stored 0.5 still counts as "no reading" and a later
        // notification replaces it.
        if(characteristic.getValue().length >= VALID_DATA_LENGTH && temperature.intValue() == 0) {
            temperatureReadingFromData(characteristic);

            Biometrics bio = new Biometrics(this.bluetoothPeripheral);
            bio.setTemperature(temperature);
            records.add(bio);

            handleSuccess();
        }
    }

    /**
     * Rounds to two decimals and then to one. For example, 37.049 becomes 37.05 and then 37.1.
     */
    void temperatureReadingFromData(BluetoothGattCharacteristic characteristic) {
        BigDecimal temp = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_FLOAT, 1);
        temp = temp.setScale(2, BigDecimal.ROUND_HALF_UP).setScale(1, BigDecimal.ROUND_HALF_UP);
        this.temperature = temp;
    }
}

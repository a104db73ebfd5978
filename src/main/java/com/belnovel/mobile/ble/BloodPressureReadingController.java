package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;

import java.math.BigDecimal;

/**
 * This class controls connection to bluetooth blood pressure monitors.
 */
class BloodPressureReadingController extends BluetoothReadingController {

    BigDecimal systolic;
    BigDecimal diastolic;
    BigDecimal pulse;

    /// Data containing a reading must be at least 5 bytes
    private final int VALID_DATA_LENGTH= 5;

    /// Initialize with a zero value so that only the first reading is handled.
    BloodPressureReadingController() {
        // Diastolic starts at zero, which lets the first reading through. Systolic and pulse stay
        // null until parsed.
        diastolic = new BigDecimal(0);
    }


    @Override
    /**
     *  A call back from bluetooth peripheral indicating that a characteristic value has changed and is ready
     *   to be read.
     */
    void onCharacteristicChanged(RxBleDevice bluetoothDevice, RxBleConnection bluetoothGatt, BluetoothGattCharacteristic gattCharacteristic) {
        //  Only handle data long enough to hold a reading, and only until a reading has been taken.
        if (gattCharacteristic.getValue().length >= VALID_DATA_LENGTH && diastolic.intValue() == 0) {

            // Once a nonzero diastolic has been parsed, later notifications are dropped. A reading
            // whose diastolic parses as zero leaves the next one open.
            this.setState(ControllerState.READING);

            // Parsing must come first because the record is built from these fields.
            bloodPressureReadingFromData(gattCharacteristic);

            writeBloodPressureRecordAndSubmit();
        }
    }

    /**
     * Create a blood pressure record from the parsed values and submit it.
     */
    void writeBloodPressureRecordAndSubmit() {

        Biometrics biometrics = new Biometrics(this.bluetoothPeripheral);
        biometrics.setDiastolic(diastolic);
        biometrics.setSystolic(systolic);
        biometrics.setRestingHeartrate(pulse);

        records.add(biometrics);

        // Success is signalled only after the record has been added, so the record is part of the
        // result.
        this.handleSuccess();
    }

    void bloodPressureReadingFromData(BluetoothGattCharacteristic gattCharacteristic) {

        // Systolic sits at byte 1, diastolic at byte 3 and pulse at byte 14. Each is read as
        // FORMAT_UINT16.
        final int BLOOD_PRESSURE_SYSTOLIC_LOCATION = 1;
        final int BLOOD_PRESSURE_DIASTOLIC_LOCATION = 3;
        final int BLOOD_PRESSURE_PULSE_LOCATION = 14;

        // Parse the bytes.
        systolic = BLEStandard.Util.readBigDecimalFromCharacteristic(gattCharacteristic, BluetoothGattCharacteristic.FORMAT_UINT16, BLOOD_PRESSURE_SYSTOLIC_LOCATION);
        diastolic = BLEStandard.Util.readBigDecimalFromCharacteristic(gattCharacteristic, BluetoothGattCharacteristic.FORMAT_UINT16, BLOOD_PRESSURE_DIASTOLIC_LOCATION);
        pulse = BLEStandard.Util.readBigDecimalFromCharacteristic(gattCharacteristic, BluetoothGattCharacteristic.FORMAT_UINT16, BLOOD_PRESSURE_PULSE_LOCATION);
    }

}

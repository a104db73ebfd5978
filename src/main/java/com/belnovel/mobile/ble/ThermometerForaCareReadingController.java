/*
 * Reads a thermometer through a state machine that is driven by GATT callbacks. Notifications and
 * descriptor writes both call stateMachine, which acts on machineState and advances it. The steps
 * are: wait for notifications to be enabled, take the temperature and its timestamp, enable
 * indications on the custom characteristic, request the device clock, store the clock, and send
 * the shut-off command. On a later call, the DONE state compares the clock with the reading time.
 * It reports NoReading if the reading is too old, or otherwise adds a Biometrics record and
 * reports success.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;

/**
 * ThermometerForaCareReadingController is the base controller for BLE thermometers sold by ForaCare. It extends the
 * {@link ThermometerReadingController} class and adds functionality to it in order to address the needs of the protocol
 * used by these kinds of thermometers. Notably, this controller establishes a State Machine with states that, when steadily
 * changed, add functionality to the {@link ThermometerReadingController} by allowing the sending of commands to the thermometer.
 *
 * This controller adds an extra check to the base thermometer's class where the {@link com.belnovel.mobile.record.Biometrics}
 * reading is only returned if the reading is not older than one minute.
 *
 * Additionally, this controller turns off the thermometer after a reading is obtained.
 */
class ThermometerForaCareReadingController extends ThermometerReadingController{
    /**
     * Minimum notification length for a temperature, enough for the timestamp read at
     * TEMPERATURE_DATETIME_OFFSET.
     */
    private final int VALID_DATA_LENGTH = 13;

    /**
     * Delay used by runStateMachine before a posted step runs.
     */
    private final long STATE_MACHINE_HEARTBEAT_MS = 20;

    /**
     * Last step posted by runStateMachine, kept so that removePendingStateMachineStep can cancel
     * it.
     */
    private Runnable pendingStateMachineStep;

    /**
     * Device timestamp of the reading. It is compared with clockTimeMs in DONE.
     */
    private long readingTimeMs;
    /**
     * The custom characteristic found in SEND_CUSTOM_INDICATION_COMMAND. Later states write
     * commands to it, so those states depend on that step having run.
     */
    BluetoothGattCharacteristic discoveredCustomCharacteristic;

    private long clockTimeMs;

    /**
     * Starts by waiting for the descriptor write that enables notifications.
     */
    ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_READING_NOTIFICATION_RECEIVED;

    /**
     * Every notification goes to the state machine with GATT_SUCCESS; the state alone decides
     * whether it is used.
     */
    @Override
    protected void onCharacteristicChanged(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic) {
        setState(BluetoothController.ControllerState.READING);
        stateMachine(device, gatt, characteristic, null, BluetoothGatt.GATT_SUCCESS);
    }

    /**
     * Besides the base parsing, this stores the reading's timestamp so its age can be checked.
     */
    @Override
    void temperatureReadingFromData(BluetoothGattCharacteristic characteristic) {
        super.temperatureReadingFromData(characteristic);

        readingTimeMs = ForaCareBaseController.calculateReadingTimeMs(characteristic.getValue(), ForaCareBaseController.TEMPERATURE_DATETIME_OFFSET);
    }

    /**
     * Each call handles the current state and may fall through into the next one. A state without
     * a break runs its successor in the same call.
     */
    void stateMachine(RxBleDevice device, RxBleConnection gatt, BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, int status) {
        Log.i(machineState.getText());

        switch (machineState) {

            case LISTEN_FOR_READING_NOTIFICATION_RECEIVED:

                // Only a write to the Client Characteristic Configuration descriptor moves the
                // machine on; any other descriptor is ignored.
                if (descriptor != null && compareUuid(descriptor.getUuid().toString().toUpperCase(), BLEStandard.Descriptors.ClientCharacteristicConfiguration.UUID)) {
                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_READING;
                }
                break;

            case LISTEN_FOR_READING:

                if (characteristic != null && compareUuid(characteristic.getUuid().toString().toUpperCase(), getBluetoothPeripheral().getCharacteristicUUID())) {
                    // intValue is 0 only before a temperature of at least 1 degree has been
                    // stored, so a repeated notification is ignored.
                    if(characteristic.getValue().length >= VALID_DATA_LENGTH && temperature.intValue() == 0) {

                        temperatureReadingFromData(characteristic);

                        // No break follows: the machine falls straight into
                        // SEND_CUSTOM_INDICATION_COMMAND in the same call.
                        machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_CUSTOM_INDICATION_COMMAND;
                        Log.i(machineState.getText());
                    } else {
                        break;
                    }
                } else {
                    break;
                }

            case SEND_CUSTOM_INDICATION_COMMAND:
                discoveredCustomCharacteristic = findCharacteristic(gatt, ForaCareBaseController.FORACARE_CUSTOM_SERVICE, ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC);
                // The state changes to SEND_READ_CLOCK_TIME_REQUEST before this descriptor write's
                // callback can come back through onDescriptorWrite.
                writeClientCharacteristicConfigurationDescriptorProperty(device, gatt, discoveredCustomCharacteristic);

                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_READ_CLOCK_TIME_REQUEST;
                break;

            case SEND_READ_CLOCK_TIME_REQUEST:
                // The command bytes are set on the characteristic and also passed to
                // writeCharacteristic.
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.READ_CLOCK_TIME);
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic, ForaCareBaseController.READ_CLOCK_TIME);

                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_CLOCK_TIME;

                break;

            case LISTEN_FOR_CLOCK_TIME:

                // Compares with equals against the constant, so this match depends on
                // FORACARE_CUSTOM_CHARACTERISTIC being upper case.
                if (characteristic.getUuid().toString().toUpperCase().equals(ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC)) {

                    byte[] clockTimeBytes = characteristic.getValue();

                    // A short reply leaves the state at LISTEN_FOR_CLOCK_TIME, so the next
                    // notification is tried again.
                    if(clockTimeBytes.length >= ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH){
                        clockTimeMs = ForaCareBaseController.calculateClockTimeMs(clockTimeBytes);
                    } else {
                        break;
                    }
                } else {
                    break;
                }

                // No break follows: the shut-off command is sent in the same call that stored the
                // clock.
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_SHUTOFF_PERIPHERAL_REQUEST;
                Log.i(machineState.getText());

            case SEND_SHUTOFF_PERIPHERAL_REQUEST:
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.SHUTOFF_PERIPHERAL);
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic, ForaCareBaseController.SHUTOFF_PERIPHERAL);

                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.DONE;
                break;

            // Reached only on a call after the shut-off write, because the case above breaks.
            case DONE:

                boolean readingTooOld = false;

                // Age is the device clock minus the reading time. For example, 1,000,000 minus
                // 940,000 gives 60,000 ms, which passes unless that exceeds
                // MAX_AGE_FOR_GOOD_READING_MS.
                if (clockTimeMs - readingTimeMs > ForaCareBaseController.MAX_AGE_FOR_GOOD_READING_MS) {
                    readingTooOld = true;
                }

                if (readingTooOld) {
                    handleError(BluetoothPeripheralController.BluetoothError.NoReading);
                } else {
                    Biometrics bio = new Biometrics(bluetoothPeripheral);
                    bio.setTemperature(temperature);
                    records.add(bio);
                    handleSuccess();
                }
        }
    }

    /**
     * Cancels only the step most recently posted by runStateMachine.
     */
    @Override
    void removePendingStateMachineStep() {

        mHandler.removeCallbacks(pendingStateMachineStep);
    }

    @Override
    void onDescriptorWrite(RxBleDevice device, RxBleConnection gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(device, gatt, descriptor, status);
        // The characteristic is passed as null, so only states that check for null or ignore the
        // characteristic can run from a descriptor write.
        stateMachine(device, gatt, null, descriptor, status);
    }

    /**
     * Runs stateMachine on mHandler after STATE_MACHINE_HEARTBEAT_MS, and stores the Runnable so
     * it can be cancelled.
     */
    void runStateMachine(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status) {
        Log.i("Calling runStateMachine");
        pendingStateMachineStep = new Runnable() {
            public void run() {
                stateMachine(device, gatt, characteristic, descriptor, status);
            }
        };
        mHandler.postDelayed(pendingStateMachineStep, STATE_MACHINE_HEARTBEAT_MS);

    }
}

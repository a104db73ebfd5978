/*
 * Runs a blood pressure reading session as an enum-driven state machine advanced from GATT
 * callbacks. It waits for the notification descriptor write, takes the first full-length pressure
 * reading, enables indications on a custom characteristic, requests the peripheral's clock time
 * and then sends a shutoff command. Characteristic changes and descriptor writes both feed
 * stateMachine, and machineState, clockTimeMs and readingTimeMs carry progress between calls. The
 * final step compares the reading's timestamp with the clock time and either submits the record or
 * reports NoReading.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.ble.ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates;

class ForaCareBPReadingController extends BloodPressureReadingController {
    // When the reading timestamp is more than a minute older than the peripheral's clock time,
    // the following StateMachine returns 'BluetoothPeripheralController.BluetoothError.NoReading'.

    private final int VALID_DATA_LENGTH = 16;
    /**
     * Delay, in ms, that runStateMachine waits before running a posted step.
     */
    private final long STATE_MACHINE_HEARTBEAT_MS = 20;

    /**
     * Peripheral clock time, set in LISTEN_FOR_CLOCK_TIME and compared in DONE.
     */
    private long clockTimeMs;
    /**
     * Timestamp decoded from the reading payload in bloodPressureReadingFromData.
     */
    private long readingTimeMs;

    /**
     * Current step of the machine, advanced only inside stateMachine.
     */
    BelnovelBluetoothForaCareReadingControllerStates machineState;
    /**
     * Found in SEND_CUSTOM_INDICATION_COMMAND and reused by the clock-time and shutoff writes.
     */
    BluetoothGattCharacteristic discoveredCustomCharacteristic;

    ForaCareBPReadingController() {
        // Delay before connecting the Gatt for the ForaCare BP
        machineState = BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_READING_NOTIFICATION_RECEIVED;
        // Sets the inherited connect delay to the 2500 ms baseline.
        delayBeforeCallingConnectGatt = FORACARE_BP_DELAY_BEFORE_CALLING_CONNECTGATT_BASELINE_MS;
    }
    private Runnable pendingStateMachineStep;
    private final int FORACARE_BP_DELAY_BEFORE_CALLING_CONNECTGATT_BASELINE_MS = 2500;

    @Override
    void onCharacteristicChanged(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic) {
        // Any characteristic change marks the controller as reading before the step runs, even a
        // change the current state ignores.
        setState(BluetoothController.ControllerState.READING);
        stateMachine(device, gatt, characteristic, null, 0);
    }

    @Override
    void bloodPressureReadingFromData(BluetoothGattCharacteristic characteristic) {
        // Also keeps the timestamp stored in the reading, to compare it with the peripheral's clock time
        super.bloodPressureReadingFromData(characteristic);
        // Reads the timestamp from the same payload at the blood pressure date offset; DONE later
        // compares it with clockTimeMs.
        readingTimeMs = ForaCareBaseController.calculateReadingTimeMs(characteristic.getValue(), ForaCareBaseController.BLOOD_PRESSURE_DATE_OFFSET);
    }

    // State Machine Custom Specific for  the ForaCare BP peripheral.
    void stateMachine(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status) {
        Log.i(machineState.getText());

        switch (machineState) {
            case LISTEN_FOR_READING_NOTIFICATION_RECEIVED:
                // Only a write to the Client Characteristic Configuration descriptor moves on to
                // waiting for the reading; any other descriptor write leaves the state unchanged.
                if (descriptor != null && compareUuid(descriptor.getUuid().toString().toUpperCase(), BLEStandard.Descriptors.ClientCharacteristicConfiguration.UUID)) {
                    machineState = BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_READING;
                }
                break;

            // STATE 1: wait for the blood pressure reading
            case LISTEN_FOR_READING:
                if (characteristic != null &&
                        compareUuid(characteristic.getUuid().toString().toUpperCase(), getBluetoothPeripheral().getCharacteristicUUID())) {
                    byte[] value = characteristic.getValue();
                    // Payloads shorter than 16 bytes are ignored. A diastolic value still at 0
                    // means no reading has been parsed yet, so a later notification cannot
                    // overwrite the first one.
                    if ((value.length >= VALID_DATA_LENGTH) && diastolic.intValue() == 0) {
                        bloodPressureReadingFromData(characteristic);
                        // On a valid reading the switch falls through into the next case in the
                        // same call, so indication setup starts without waiting for another
                        // callback.
                        machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_CUSTOM_INDICATION_COMMAND;
                        Log.i(machineState.getText());
                    } else {
                        break;
                    }
                } else {
                    break;
                }
                // Continue directly on to the next code

            // STATE 2: enable indications on the custom clock time characteristic
            case SEND_CUSTOM_INDICATION_COMMAND:
                discoveredCustomCharacteristic = findCharacteristic(gatt,
                        ForaCareBaseController.FORACARE_CUSTOM_SERVICE,
                        ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC);
                // The machine then waits; the resulting descriptor-write callback arrives through
                // onDescriptorWrite and runs SEND_READ_CLOCK_TIME_REQUEST.
                writeClientCharacteristicConfigurationDescriptorProperty(device, gatt, discoveredCustomCharacteristic);

                machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_READ_CLOCK_TIME_REQUEST;
                break;

            // STATE 3: ForaCareBP_SendReadClockTimeRequest
            case SEND_READ_CLOCK_TIME_REQUEST:
                // The reply arrives as an indication on this same custom characteristic.
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.READ_CLOCK_TIME);
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic, ForaCareBaseController.READ_CLOCK_TIME);
                machineState = BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_CLOCK_TIME;
                break;

            // STATE 4: ForaCareBP_ValidateDataOfIndications get the peripheral's clock time
            case LISTEN_FOR_CLOCK_TIME:
                // Changes from other characteristics, such as further pressure notifications, are
                // skipped while waiting for the clock time.
                if (!characteristic.getUuid().toString().toUpperCase().equals(ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC)) {
                    break;
                } else {
                    byte[] clockTimeBytes = characteristic.getValue();

                    // Short payloads are ignored, and the state keeps waiting for a full
                    // clock-time indication.
                    if (clockTimeBytes.length < ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH) {
                        break;
                    } else {
                        clockTimeMs = ForaCareBaseController.calculateClockTimeMs(clockTimeBytes);

                        machineState = BelnovelBluetoothForaCareReadingControllerStates.SEND_SHUTOFF_PERIPHERAL_REQUEST;
                        Log.i(machineState.getText());
                        // Continue directly on to the shutoff request
                    }
                }

            // STATE 5: ForaCareBP_SendOffCommand
            case SEND_SHUTOFF_PERIPHERAL_REQUEST:
                // No break follows, so after queuing the shutoff write the same call falls into
                // DONE and processes the reading without waiting for the write result.
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.SHUTOFF_PERIPHERAL);
                writeCharacteristic(device, gatt, discoveredCustomCharacteristic, ForaCareBaseController.SHUTOFF_PERIPHERAL);
                machineState = BelnovelBluetoothForaCareReadingControllerStates.DONE;

            case DONE:
                // STATE 6: ForaCareBP_ProcessReading
                // Readings taken more than a minute before the peripheral's clock time are rejected.
                long dateRangeInMilliseconds = clockTimeMs - readingTimeMs;
                long dateRangeValidSpanInMilliseconds = ForaCareBaseController.MAX_AGE_FOR_GOOD_READING_MS;
                if (dateRangeInMilliseconds > dateRangeValidSpanInMilliseconds) {
                    // Time is too old to submit.
                    handleError(BluetoothPeripheralController.BluetoothError.NoReading);
                } else {
                    writeRecordAndSubmit();
                }
                break;

            default:
                break;
        }

    }

    /**
     * Delegates to the base submission of the stored blood pressure record.
     */
    void writeRecordAndSubmit() {
        writeBloodPressureRecordAndSubmit();
    }

    @Override
    void removePendingStateMachineStep() {
        // Removes the queued runnable from mHandler so that the pending step no longer runs.
        mHandler.removeCallbacks(pendingStateMachineStep);
    }

    @Override
    void onDescriptorWrite(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattDescriptor descriptor, final int status) {
        // Base handling runs first. The state machine then sees the descriptor with a null
        // characteristic, which lets the first state detect notification setup and lets the
        // clock-time request follow the enabling of indications.
        super.onDescriptorWrite(device, gatt, descriptor, status);

        stateMachine(device, gatt, null, descriptor, status);
    }

    void runStateMachine(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic, final BluetoothGattDescriptor descriptor, final int status) {
        // Captures the arguments and posts the step after STATE_MACHINE_HEARTBEAT_MS (20 ms). Only
        // the latest posted runnable is kept for removePendingStateMachineStep to cancel.
        pendingStateMachineStep = () -> stateMachine(device, gatt, characteristic, descriptor, status);

        mHandler.postDelayed(pendingStateMachineStep, STATE_MACHINE_HEARTBEAT_MS);
    }

}

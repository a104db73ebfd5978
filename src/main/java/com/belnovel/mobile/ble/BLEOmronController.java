/*
 * Drives an Omron peripheral connection through a string-keyed state machine. After service
 * discovery it turns on time and battery notifications and a measurement indication, one
 * descriptor write at a time. It then waits for a time value, a battery value and a clock update,
 * and finally takes measurements until the peripheral disconnects. Raw BLE callbacks arrive in
 * onCharacteristicChanged, which stores the connection and characteristic in shared fields and
 * posts an event; mapRawEventToActualEvent turns that event into a time, battery or measurement
 * event by the characteristic's UUID. Measurements are parsed by createRecord, which subclasses
 * override, and are collected in records until reset. setupFSM must run before any event is
 * posted, since it registers every state and sets the starting one.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Record;

/**
 * Base controller for Omron peripherals that report time, battery and measurement notifications
 */
abstract class BLEOmronController extends BLEController {

    BLEOmronController() {
        // Sets the inherited delay before service discovery to 500 ms for this family of
        // peripherals.
        delayBeforeCallingDiscoverSevicesInMs = 500;
    }

    /**
     * Omron pairing requests need no handling here, because the flow moves on from the
     * notification setup states instead.
     */
    @Override
    void pairingRequestHandler (Intent intent) {
        //No action needed
    }

    @Override
    protected void onCharacteristicChanged(RxBleDevice bluetoothDevice, RxBleConnection bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        Log.d("BLEReadingController -- onCharacteristicChanged " + characteristic.getUuid().toString().toUpperCase());
        // Both fields must be stored before posting, because mapRawEventToActualEvent reads
        // bluetoothGattCharacteristic to choose the event and the runnables below write through
        // bluetoothGatt.
        this.bluetoothGatt = bluetoothGatt;
        this.bluetoothGattCharacteristic = characteristic;
        mFSM.postEvent(mapRawEventToActualEvent("eventCharacteristicChanged"));
    }

    @Override
    protected void setupFSM() {
        //stateServiceDiscovery moves on to the time notification state once services are discovered
        //and fails on a disconnect
        BelnovelFSMState stateServiceDiscovery = new BelnovelFSMState("stateServiceDiscovery", null);
        stateServiceDiscovery.addTransition("eventServicesDiscovered", FSM_STATE_TIME_NOTIFICATION);
        stateServiceDiscovery.addTransition("eventGattDisconnect", FSM_STATE_FAIL);
        mFSM.addState(stateServiceDiscovery);
        // This is the starting state, and until services are discovered only a disconnect (to
        // stateFail) moves it.
        mFSM.setCurrentState("stateServiceDiscovery");

        //Prepare all of the states required by this controller to handle the various interactions with the peripheral
        BelnovelFSMState stateTimeNotification = setupTimeNotification();
        mFSM.addState(stateTimeNotification);

        BelnovelFSMState stateBatteryNotification = setupBatteryNotification();
        mFSM.addState(stateBatteryNotification);

        BelnovelFSMState stateMeasurementNotification = setupMeasurementNotificiation();
        mFSM.addState(stateMeasurementNotification);

        BelnovelFSMState stateWaitTime = waitForTime();
        mFSM.addState(stateWaitTime);

        BelnovelFSMState stateWaitBattery = waitForBattery();
        mFSM.addState(stateWaitBattery);

        BelnovelFSMState stateUpdateTime = doUpdateTime();
        mFSM.addState(stateUpdateTime);

        BelnovelFSMState stateWaitMeasurement = waitForMeasurementOrDisconnect();
        mFSM.addState(stateWaitMeasurement);

        // Reached on a disconnect from any state built by createState, or on a failed descriptor
        // write, and its runnable reports the error.
        BelnovelFSMState stateFail = new BelnovelFSMState(FSM_STATE_FAIL, failRunnable);
        mFSM.addState(stateFail);

        // Reached only by a disconnect from stateUpdateTime or stateWaitMeasurement, so a
        // disconnect after the battery value counts as a completed session.
        BelnovelFSMState stateSuccess = new BelnovelFSMState(FSM_STATE_SUCCESS, successRunnable);
        mFSM.addState(stateSuccess);
    }

    @Override
    protected synchronized String mapRawEventToActualEvent(String event) {
        // The characteristic UUID is checked in the order time, battery, then the peripheral's
        // measurement UUID, and an unmatched UUID falls through to the base mapping.
        if ("eventCharacteristicChanged".equals(event)) {
            if (compareUuid(bluetoothGattCharacteristic.getUuid().toString(), BLEStandard.CurrentTimeService.CurrentTime.UUID)) {
                Log.d("Time characteristic change");
                return FSM_EVENT_TIME_CHANGED;
            } else if (compareUuid(bluetoothGattCharacteristic.getUuid().toString(), BLEStandard.BatteryService.Level.UUID)) {
                Log.d("Battery characteristic change");
                return FSM_EVENT_RECEIVED_BATTERY;
            } else if (compareUuid(bluetoothGattCharacteristic.getUuid().toString(), getBluetoothPeripheral().getCharacteristicUUID())) {
                Log.d("Measurement characteristic changed");

                // The base createRecord returns null, so unless a subclass overrides it every
                // measurement maps to eventIgnore and nothing is stored.
                Record record = createRecord(bluetoothGattCharacteristic.getValue(), getBluetoothPeripheral());
                if (record != null) {
                    // Records pile up across all measurements of a session, and only reset clears
                    // them.
                    records.add(record);
                    return FSM_EVENT_MEASUREMENT;
                } else {
                    return "eventIgnore";
                }
            }
        } else if("eventCharacteristicWriteSuccess".equals(event)) {
            //Ignore characteristic write acknowledgements
            return "eventIgnore";
        }

        return super.mapRawEventToActualEvent(event);
    }

    @Override
    public void reset() {
        // Clears the collected records only and leaves the state machine's current state as it is.
        records.clear();
    }

    // Overridden by subclasses
    /**
     * Create a record from the data in bytes
     *
     * @param data   bytes obtained from the bluetooth peripheral.
     * @param device peripheral employed.
     * @return corresponding Record.
     */
    Record createRecord(byte[] data, BluetoothPeripheral device) {
        return null;
    }

    void onSucceed() {
        handleSuccess();
    }

    // Helper methods for states in child classes and subclassses
    protected BelnovelFSMState createState(String stateName, Runnable onEntry) {

        // Every state built here fails on eventGattDisconnect, while stateUpdateTime and
        // stateWaitMeasurement are built directly so that a disconnect there means success
        // instead.
        BelnovelFSMState state = new BelnovelFSMState(stateName, onEntry);
        state.addTransition("eventGattDisconnect", FSM_STATE_FAIL);
        return state;
    }

    protected BelnovelFSMState setupTimeNotification() {
        BelnovelFSMState stateTimeNotification = createState(FSM_STATE_TIME_NOTIFICATION, setTimeNotification);
        // A successful time descriptor write leads to the battery notification, so the three setup
        // states run strictly one after another, each waiting for its own write acknowledgement.
        stateTimeNotification.addTransition("eventDescriptorWriteSuccess", FSM_STATE_BATTERY_NOTIFICATION);
        stateTimeNotification.addTransition("eventDescriptorWriteFail", FSM_STATE_FAIL);
        return stateTimeNotification;
    }

    protected BelnovelFSMState setupBatteryNotification() {
        BelnovelFSMState stateBatteryNotification = createState(FSM_STATE_BATTERY_NOTIFICATION, setBatteryNotification);
        stateBatteryNotification.addTransition("eventDescriptorWriteSuccess", FSM_STATE_WEIGHT_NOTIFICATION);
        stateBatteryNotification.addTransition("eventDescriptorWriteFail", FSM_STATE_FAIL);
        return stateBatteryNotification;
    }

    protected BelnovelFSMState setupMeasurementNotificiation() {
        BelnovelFSMState stateWeightNotification = createState(FSM_STATE_WEIGHT_NOTIFICATION, setMeasurementIndication);
        // Once the measurement indication is on, the machine waits for the peripheral to send its
        // time value.
        stateWeightNotification.addTransition("eventDescriptorWriteSuccess", FSM_STATE_WAIT_TIME);
        stateWeightNotification.addTransition("eventDescriptorWriteFail", FSM_STATE_FAIL);
        return stateWeightNotification;
    }

    protected BelnovelFSMState waitForTime() {
        BelnovelFSMState stateWaitTime = createState(FSM_STATE_WAIT_TIME, null);
        // Only the time event moves this state on, so a battery value that arrives first is not
        // given a transition here.
        stateWaitTime.addTransition(FSM_EVENT_TIME_CHANGED, FSM_STATE_WAIT_BATTERY);
        return stateWaitTime;
    }

    protected BelnovelFSMState waitForBattery() {
        BelnovelFSMState stateWaitBattery = createState(FSM_STATE_WAIT_BATTERY, null);
        stateWaitBattery.addTransition(FSM_EVENT_RECEIVED_BATTERY, FSM_STATE_UPDATE_TIME);
        return stateWaitBattery;
    }

    protected BelnovelFSMState doUpdateTime() {
        // Entering runs updateTime, which in READ mode posts the time event itself, so the machine
        // passes straight on to stateWaitMeasurement.
        BelnovelFSMState stateUpdateTime = new BelnovelFSMState(FSM_STATE_UPDATE_TIME, updateTime);
        stateUpdateTime.addTransition(FSM_EVENT_TIME_CHANGED, FSM_STATE_WAIT_MEASUREMENT);
        stateUpdateTime.addTransition("eventGattDisconnect", FSM_STATE_SUCCESS);
        // A measurement that arrives while the clock is being written is ignored as a state event,
        // although mapRawEventToActualEvent has already added its record.
        stateUpdateTime.addIgnoreEvent(FSM_EVENT_MEASUREMENT);
        return stateUpdateTime;
    }

    protected BelnovelFSMState waitForMeasurementOrDisconnect() {
        // Entering marks the controller INACTIVE, each measurement loops back into this same
        // state, and time notifications caused by the clock write are ignored.
        BelnovelFSMState stateWaitMeasurement = new BelnovelFSMState(FSM_STATE_WAIT_MEASUREMENT, doPreHalt);
        stateWaitMeasurement.addIgnoreEvent(FSM_EVENT_TIME_CHANGED);
        stateWaitMeasurement.addTransition(FSM_EVENT_MEASUREMENT, FSM_STATE_WAIT_MEASUREMENT);
        stateWaitMeasurement.addTransition("eventGattDisconnect", FSM_STATE_SUCCESS);
        return stateWaitMeasurement;
    }

    // Private constants
    // States
    private static final String FSM_STATE_WAIT_TIME = "stateWaitTime";
    private static final String FSM_STATE_TIME_NOTIFICATION = "stateTimeNotification";
    private static final String FSM_STATE_WAIT_BATTERY = "stateWaitBattery";
    private static final String FSM_STATE_BATTERY_NOTIFICATION = "stateBatteryNotification";
    private static final String FSM_STATE_UPDATE_TIME = "stateUpdateTime";
    private static final String FSM_STATE_WAIT_MEASUREMENT = "stateWaitMeasurement";
    private static final String FSM_STATE_WEIGHT_NOTIFICATION = "stateWeightNotification";
    private static final String FSM_STATE_SUCCESS = "stateSuccess";
    private static final String FSM_STATE_FAIL = "stateFail";

    // Events
    private static final String FSM_EVENT_TIME_CHANGED = "eventTimeChange";
    private static final String FSM_EVENT_RECEIVED_BATTERY = "eventReceivedBattery";
    private static final String FSM_EVENT_MEASUREMENT = "eventMeasurement";
    private static final String FSM_EVENT_SERVICES_CHANGED = "eventServicesChanged";


    // Private methods and runnables
    private Runnable setTimeNotification = new Runnable() {
        @Override
        public void run() {
            // Current Time Service / Current Time characteristic
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, BLEStandard.CurrentTimeService.UUID, BLEStandard.CurrentTimeService.CurrentTime.UUID);
            // Turning on the notification writes a descriptor, and the result of that write drives
            // the transitions of stateTimeNotification.
            setupNotification(bluetoothDevice, bluetoothGatt, characteristic);
        }
    };

    private Runnable setBatteryNotification = new Runnable() {
        @Override
        public void run() {
            // Battery Service / Battery Level characteristic
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, BLEStandard.BatteryService.UUID, BLEStandard.BatteryService.Level.UUID);
            setupNotification(bluetoothDevice, bluetoothGatt, characteristic);
        }
    };

    private Runnable setMeasurementIndication = new Runnable() {
        @Override
        public void run() {
            // The measurement service and characteristic come from the peripheral description, and
            // this characteristic is set to indications rather than notifications.
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, getBluetoothPeripheral().getReadingServiceUUID(), getBluetoothPeripheral().getCharacteristicUUID());
            setupIndication(bluetoothDevice, bluetoothGatt, characteristic);
        }
    };

    protected Runnable updateTime = new Runnable() {
        @Override
        public void run() {
            // Only in SCAN mode is the peripheral's clock written, and moving on then waits for
            // the next time event; if the characteristic is missing, nothing is written and the
            // state waits for a disconnect.
            if (operation() == ControllerMode.SCAN) {
                BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, BLEStandard.CurrentTimeService.UUID, BLEStandard.CurrentTimeService.CurrentTime.UUID);
                if (characteristic != null) {
                    // setCurrentTime fills in the characteristic's value, which is then sent as
                    // the payload of the write.
                    BLEStandard.CurrentTimeService.setCurrentTime(characteristic);
                    writeCharacteristic(bluetoothDevice, bluetoothGatt, characteristic, characteristic.getValue());
                }
            } else {
                // Other modes skip the write and post the event that stateUpdateTime needs to move
                // on.
                mFSM.postEvent(FSM_EVENT_TIME_CHANGED);
            }
        }
    };

    private Runnable doPreHalt = new Runnable() {
        @Override
        public void run() {
            setState(ControllerState.INACTIVE);
        }
    };

    private Runnable failRunnable = new Runnable() {
        @Override
        public void run() {
            // During a SCAN a failure is reported as a pairing failure, and in every other mode as
            // a communication failure.
            if (operation() == ControllerMode.SCAN) {
                handleError(BluetoothPeripheralController.BluetoothError.PairingFailure);
            } else {
                handleError(BluetoothPeripheralController.BluetoothError.CommunicationFailure);
            }
        }
    };

    private Runnable successRunnable = new Runnable() {
        @Override
        public void run() {
            // Goes through onSucceed rather than calling handleSuccess directly, so a subclass can
            // add work before success is reported.
            onSucceed();
        }
    };


}

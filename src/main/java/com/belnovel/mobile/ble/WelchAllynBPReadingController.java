/*
 * Runs one reading session with an already-paired blood pressure cuff over BLE, driven by a
 * finite-state machine built in setupFSM. Scanning accepts only peripherals whose password is in
 * session data. After service discovery the session follows one path: indicate on the pairing
 * characteristic, wait for a random number, write verification data, pause 500 ms, write a time
 * offset, then indicate on the measurement characteristic. mapRawEventToActualEvent turns raw GATT
 * events into FSM events and, on the way, stores the password and random number in static fields
 * of BaseWelchAllynController and parses readings into the BigDecimal fields. processMeasurement
 * turns those fields into Biometrics records until 3 s pass with no reading or the link drops.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.annotation.NonNull;

import com.polidea.rxandroidble.NotificationSetupMode;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.mobile.record.Biometrics;

import java.math.BigDecimal;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

class WelchAllynBPReadingController extends BLEReadingController {

    /**
     * Event fired by the 3000 ms timeout of stateWaitingForMeasurementData; it ends the session as
     * a success.
     */
    private static final String FSM_EVENT_NO_MORE_READINGS = "NO_MORE_READINGS";

    /**
     * Last parsed reading, filled by parseMeasurementData and zeroed by reset; processMeasurement
     * treats a zero timestamp as "no unprocessed reading".
     */
    protected BigDecimal mSystolicBloodPressure = BigDecimal.ZERO;
    protected BigDecimal mDiastolicBloodPressure = BigDecimal.ZERO;

    protected BigDecimal mTimestampOfMeasurement = BigDecimal.ZERO;
    protected BigDecimal mHeartRate = BigDecimal.ZERO;

    WelchAllynBPReadingController() {
        // Sets the inherited wait before service discovery to 100 ms.
        delayBeforeCallingDiscoverSevicesInMs = 100;
    }

    /**
     * Runnable of stateWaitingForVerificationWrite. It reloads the password for the connected
     * device into the shared static before building the verification data, and throws if none is
     * stored. The state then waits for eventCharacteristicWriteSuccess or
     * eventCharacteristicWriteFail.
     */
    protected Runnable doSendVerification = new Runnable() {
        @Override
        public void run() {
            Log.d("pairing send verification");
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, getBluetoothPeripheral().getReadingServiceUUID(), BaseWelchAllynController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE);

            BaseWelchAllynController.mPassword = BaseWelchAllynController.getPasswordFromSessionData(getBluetoothPeripheral(), bluetoothDevice.getBluetoothDevice());
            if (BaseWelchAllynController.mPassword != null) {
                characteristic.setValue(BaseWelchAllynController.getVerificationData());
                writeCharacteristic(bluetoothDevice, bluetoothGatt, characteristic, characteristic.getValue());
            } else {
                throw new IllegalStateException("tried to read but password was not available in session data");
            }
        }
    };

    /**
     * Runnable of stateWaitingForPairingIndicationWrite. If the pairing read characteristic is
     * absent, nothing is set up and the state stays put until a disconnect.
     */
    protected Runnable doSetPairingDataNotification = new Runnable() {
        @Override
        public void run() {
            Log.d("setting indication for pairing data");
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, getBluetoothPeripheral().getReadingServiceUUID(), BaseWelchAllynController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ);
            if (characteristic != null) {
                setupIndication(bluetoothDevice, bluetoothGatt, characteristic);
            }
        }
    };

    protected Runnable doSetMeasurementNotification = new Runnable() {
        @Override
        public void run() {
            Log.d("setting indication for BP result");

            // Stored in the shared field that mapRawEventToActualEvent and parseMeasurementData
            // read, not in a local.
            bluetoothGattCharacteristic = findCharacteristic(bluetoothGatt, getBluetoothPeripheral().getReadingServiceUUID(), getBluetoothPeripheral().getCharacteristicUUID());

            if (bluetoothGattCharacteristic != null) {
                setupIndication(bluetoothDevice, bluetoothGatt, bluetoothGattCharacteristic);
            }
        }
    };

    /**
     * Runnable of stateWaitingForTimeOffsetWrite. It writes to the same pairing write
     * characteristic used for verification and also overwrites the shared characteristic field.
     */
    protected Runnable doWriteTimeOffset = new Runnable() {
        @Override
        public void run() {
            Log.d("write time offset runnable");
            bluetoothGattCharacteristic = findCharacteristic(bluetoothGatt, getBluetoothPeripheral().getReadingServiceUUID(), BaseWelchAllynController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE);
            bluetoothGattCharacteristic.setValue(BaseWelchAllynController.getTimeOffset());
            writeCharacteristic(bluetoothDevice, bluetoothGatt, bluetoothGattCharacteristic, BaseWelchAllynController.getTimeOffset());
        }
    };

    /**
     * Runnable of stateWaitingForMeasurementData.
     */
    protected Runnable doProcessMeasurementData = new Runnable() {
        @Override
        public void run() {
            Log.d("Processing measurement");
            processMeasurement();
        }
    };

    protected Runnable doReadingCompleteSucceeded = new Runnable() {
        @Override
        public void run() {
            Log.d("reading complete succeeded runnable");
            handleSuccess();
        }
    };

    protected Runnable doReadingCompleteFailed = new Runnable() {
        @Override
        public void run() {
            fail();
        }
    };


    @Override
    protected boolean isCorrectName(String name) {
        // Narrows the inherited name check: the name must also begin with "0".
        return super.isCorrectName(name) && name.startsWith("0");
    }

    @Override
    synchronized void onPeripheralFound(@NonNull RxBleDevice peripheral, @NonNull byte[] scanRecord) {
        // Once a peripheral has been accepted, later scan results are ignored.
        if (!peripheralFound) {

            // Only accept peripherals that have already been paired
            byte[] foundPassword = BaseWelchAllynController.getPasswordFromSessionData(getBluetoothPeripheral(), peripheral);

            // if not found, continue scanning
            if (foundPassword != null) {
                super.onPeripheralFound(peripheral, scanRecord);
            } else {
                Log.w("Found unpaired Welch Allyn BP, continuing scan");
            }
        }
    }

    @Override
    protected void connectToBluetoothPeripheral(RxBleDevice bluetoothDevice) {
        Log.d("connectToBluetoothPeripheral: connecting");
        // Filters are registered before the GATT connect so no early callback is missed.
        registerCommonFilters();

        belnovelConnectGatt(bluetoothDevice, false);
    }

    /**
     * Records a reading only when a nonzero timestamp shows that parseMeasurementData has filled
     * the fields. On the first entry from the indication setup, all fields are zero and nothing
     * happens. After eventBpReceived with, say, timestamp 1000, a record is added, the state
     * becomes INACTIVE and the fields are zeroed.
     */
    protected void processMeasurement() {
        Log.d("process measurement runnable");
        if (!mTimestampOfMeasurement.equals(BigDecimal.ZERO)) {
            Log.d("ACTUAL MEASUREMENT!!!");
            Biometrics biometrics = new Biometrics(bluetoothPeripheral);
            biometrics.setDiastolic(mDiastolicBloodPressure);
            biometrics.setSystolic(mSystolicBloodPressure);
            biometrics.setRestingHeartrate(mHeartRate);
            // The raw timestamp is an offset that the base controller's 2010-offset helper turns
            // into a date.
            biometrics.setTimestamp(BaseWelchAllynController.getDateFrom2010Offset(mTimestampOfMeasurement));
            records.add(biometrics);
            setState(BluetoothController.ControllerState.INACTIVE);
            // Zeroing here stops a later run with no new indication from adding the same reading
            // again.
            reset();
        }
    }

    @Override
    protected void setupFSM() {
        // Clears the states of any earlier session, so calling this again rebuilds the machine
        // from the start.
        mFSM.clear();

        BelnovelFSMState theState;

        theState = new BelnovelFSMState("stateWaitingForServiceDiscovery", null);
        theState.addTransition("eventDiscoveredPairedPeripheral", "stateWaitingForPairingIndicationWrite");
        theState.addTransition("eventDiscoveredUnpairedPeripheral", "stateReadingCompleteFailed");
        theState.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        mFSM.addState(theState);
        // The start state has no action; the raw eventServicesDiscovered reaches it as the paired
        // or unpaired event.
        mFSM.setCurrentState("stateWaitingForServiceDiscovery");

        // Entered after the time offset write. Either the descriptor write success or a reading
        // that arrives first moves on to waiting for data.
        theState = new BelnovelFSMState("stateWaitingForMeasurementIndicationWrite", doSetMeasurementNotification);
        theState.addTransition("eventDescriptorWriteSuccess", "stateWaitingForMeasurementData");
        theState.addTransition("eventBpReceived", "stateWaitingForMeasurementData");
        theState.addTransition("eventDescriptorWriteFail", "stateReadingCompleteFailed");
        theState.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        mFSM.addState(theState);

        theState = new BelnovelFSMState("stateWaitingForPairingIndicationWrite", doSetPairingDataNotification);
        // The indication set-up reports its descriptor write before the random number comes.
        theState.addIgnoreEvent("eventDescriptorWriteSuccess");
        // mapRawEventToActualEvent copies the random number before this event is returned, so
        // doSendVerification can use it.
        theState.addTransition("eventRandomNumberReceived", "stateWaitingForVerificationWrite");
        theState.addTransition("eventDescriptorWriteFail", "stateReadingCompleteFailed");
        theState.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        mFSM.addState(theState);

        theState = new BelnovelFSMState("stateWaitingForVerificationWrite", doSendVerification);
        theState.addTransition("eventCharacteristicWriteSuccess", "stateVerificationSent");
        theState.addTransition("eventCharacteristicWriteFail", "stateReadingCompleteFailed");
        theState.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        mFSM.addState(theState);

        // No action here. The 500 ms timeout alone moves on to the time offset write, and a late
        // success for the verification write is ignored.
        theState = new BelnovelFSMState("stateVerificationSent", null);
        theState.setTimeout(BaseWelchAllynController.TIMEOUT_500_MS, "eventTimedOutHappilyAfterVerification");
        theState.addTransition("eventTimedOutHappilyAfterVerification", "stateWaitingForTimeOffsetWrite");
        theState.addIgnoreEvent("eventCharacteristicWriteSuccess");
        theState.addTransition("eventCharacteristicWriteFail", "stateReadingCompleteFailed");
        theState.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        mFSM.addState(theState);

        theState = new BelnovelFSMState("stateWaitingForTimeOffsetWrite", doWriteTimeOffset);
        theState.addTransition("eventCharacteristicWriteSuccess", "stateWaitingForMeasurementIndicationWrite");
        theState.addTransition("eventCharacteristicWriteFail", "stateReadingCompleteFailed");
        theState.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        mFSM.addState(theState);

        theState = new BelnovelFSMState("stateWaitingForMeasurementData", doProcessMeasurementData);
        // Every reading re-enters this state through eventBpReceived. If none comes within 3000
        // ms, the session ends as a success.
        theState.setTimeout(3000, FSM_EVENT_NO_MORE_READINGS);
        theState.addTransition(FSM_EVENT_NO_MORE_READINGS, "stateReadingCompleteSucceeded");
        // The descriptor write success can come after a reading has already moved the machine
        // here, so it is ignored.
        theState.addIgnoreEvent("eventDescriptorWriteSuccess");
        theState.addTransition("eventDescriptorWriteFail", "stateReadingCompleteFailed");
        theState.addTransition("eventBpReceived", "stateWaitingForMeasurementData");
        // A disconnect while waiting for data counts as success, since readings already taken are
        // in records.
        theState.addTransition("eventGattDisconnect", "stateReadingCompleteSucceeded");
        mFSM.addState(theState);

        // Both outcome states wait for the disconnect and then go to stateDone, which absorbs any
        // further disconnects.
        theState = new BelnovelFSMState("stateReadingCompleteSucceeded", doReadingCompleteSucceeded);
        theState.addTransition("eventGattDisconnect", "stateDone");
        mFSM.addState(theState);

        theState = new BelnovelFSMState("stateReadingCompleteFailed", doReadingCompleteFailed);
        theState.addTransition("eventGattDisconnect", "stateDone");
        mFSM.addState(theState);

        theState = new BelnovelFSMState("stateDone", null);
        theState.addTransition("eventGattDisconnect", "stateDone");
        mFSM.addState(theState);
    }

    @Override
    synchronized protected String mapRawEventToActualEvent(String rawEvent) {
        String returnEvent = rawEvent;
        switch (rawEvent) {
            case "eventServicesDiscovered":
                // The lookup result is kept in the shared static used later by doSendVerification.
                BaseWelchAllynController.mPassword = BaseWelchAllynController.getPasswordFromSessionData(getBluetoothPeripheral(), bluetoothDevice.getBluetoothDevice());
                if (BaseWelchAllynController.mPassword != null) {
                    returnEvent = "eventDiscoveredPairedPeripheral";
                } else {
                    Log.w("found Welch Allyn BP but we have no password for it");
                    returnEvent = "eventDiscoveredUnpairedPeripheral";
                }
                break;

            case "eventCharacteristicChanged":
                // check for pairing response data
                String uuidString = bluetoothGattCharacteristic.getUuid().toString().toUpperCase();
                if (compareUuid(uuidString, BaseWelchAllynController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ)) {
                    byte[] theValue = bluetoothGattCharacteristic.getValue();
                    // get the command code off the front of the response
                    int command = bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                    // A password is not expected while reading, and any code other than a random number aborts
                    // with an exception.
                    if (BaseWelchAllynController.WELCH_ALLYN_COMMAND_PASSWORD == command) {
                        throw new IllegalStateException("got password from device during read");
                    } else if (BaseWelchAllynController.WELCH_ALLYN_COMMAND_RANDOM_NUMBER == command) {
                        returnEvent = "eventRandomNumberReceived";
                        // 4-byte random number follows the command byte
                        System.arraycopy(theValue, BaseWelchAllynController.WELCH_ALLYN_PAIRING_DATA_BYTE_OFFSET, BaseWelchAllynController.mRandomNumber, 0, BaseWelchAllynController.WELCH_ALLYN_PAIRING_DATA_BYTE_LEN);
                        Log.i("EVENT: got random number");
                    } else {
                        throw new IllegalStateException("received unknown command code from Welch Allyn during pairing");
                    }
                } else if (compareUuid(uuidString, getBluetoothPeripheral().getCharacteristicUUID())) {
                    returnEvent = "eventBpReceived";
                    Log.i("EVENT: got measurement");
                    // Parsed before the event is returned, so the fields are filled by the time
                    // processMeasurement runs on re-entry.
                    parseMeasurementData();
                }
                break;
            default:
                break;
        }
        Log.d(returnEvent);
        return returnEvent;
    }

    @Override
    protected void reset() {
        mSystolicBloodPressure = BigDecimal.ZERO;
        mDiastolicBloodPressure = BigDecimal.ZERO;
        mTimestampOfMeasurement = BigDecimal.ZERO;
        mHeartRate = BigDecimal.ZERO;
    }

    protected void parseMeasurementData() {
        // Systolic, diastolic and heart rate are read as unsigned 16-bit values and the timestamp
        // as unsigned 32-bit, each at its fixed offset in the value of the shared characteristic.
        mSystolicBloodPressure = BLEStandard.Util.readBigDecimalFromCharacteristic(bluetoothGattCharacteristic, BluetoothGattCharacteristic.FORMAT_UINT16, BaseWelchAllynController.WELCH_ALLYN_READING_SYSTOLIC_OFFSET, false);
        mDiastolicBloodPressure = BLEStandard.Util.readBigDecimalFromCharacteristic(bluetoothGattCharacteristic, BluetoothGattCharacteristic.FORMAT_UINT16, BaseWelchAllynController.WELCH_ALLYN_READING_DIASTOLIC_OFFSET, false);
        mHeartRate = BLEStandard.Util.readBigDecimalFromCharacteristic(bluetoothGattCharacteristic, BluetoothGattCharacteristic.FORMAT_UINT16, BaseWelchAllynController.WELCH_ALLYN_READING_HEART_RATE_OFFSET, false);
        mTimestampOfMeasurement = BLEStandard.Util.readBigDecimalFromCharacteristic(bluetoothGattCharacteristic, BluetoothGattCharacteristic.FORMAT_UINT32, BaseWelchAllynController.WELCH_ALLYN_READING_TIMESTAMP_FOR_BP_OFFSET, false);
    }

    @Override
    void setupIndication(RxBleDevice device, RxBleConnection connection, BluetoothGattCharacteristic characteristic) {
        connection.setupIndication(characteristic, NotificationSetupMode.COMPAT)
                .map(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> notificationObservable) {
                        // The descriptor is found by expanding the standard 16-bit configuration
                        // descriptor code to a full UUID.
                        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode(BLEStandard.Descriptors.ClientCharacteristicConfiguration.UUID).getUuid());
                        return Observable.combineLatest(notificationObservable,
                                writeRxDescriptor(device, connection, descriptor, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE),
                                new Func2<byte[], byte[], byte[]>() {
                                    @Override
                                    public byte[] call(byte[] notificationBytes, byte[] descriptorBytes) {
                                        // The descriptor write result only gates the stream; the
                                        // indication bytes pass on unchanged.
                                        return notificationBytes;
                                    }
                                });
                    }
                })
                        // The indication has been set up
                .doOnNext(new Action1<Observable<byte[]>>() {
                    @Override
                    public void call(Observable<byte[]> observable) {
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode(BLEStandard.Descriptors.ClientCharacteristicConfiguration.UUID).getUuid());
                        // Status 0 is the GATT success code, so the FSM sees a successful
                        // descriptor write once the indication observable is emitted.
                        onDescriptorWrite(device, connection, descriptor, 0);
                    }
                })
                        // The acquired notification
                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> observable) {
                        // Flattens the stream so each indication reaches the subscriber below.
                        return observable;
                    }
                })
                        // The actual getting of the notification
                .subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        // The payload bytes are not passed on; onCharacteristicChanged is given
                        // the characteristic itself.
                        onCharacteristicChanged(device, connection, characteristic);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleThrowable(throwable);
                    }
                });
    }
}

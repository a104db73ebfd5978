/*
 * Drives a Bluetooth glucose meter download as a finite-state machine. After service discovery it
 * reads the serial number, turns on notifications for the measurement and measurement-context
 * characteristics and an indication on the record access control point (RACP), asks for the latest
 * record, then asks for a range of records ending at that record's sequence number. Each incoming
 * value passes through mapRawEventForCharacteristic, which merges it by sequence number into
 * currentGlucoseReadings and turns it into an FSM event. An RACP message ends each request phase.
 * On success the readings become Diabetes records whose activity ID joins peripheral name, serial
 * number, measurement date and sequence number.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.SparseArray;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.common.DateHelper;
import com.belnovel.mobile.record.Diabetes;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Manager for Bluetooth reading management
 */
class BLEGlucoseReadingController extends BLEReadingController {

    /**
     * State names shared between the Runnables and setupFSM; each state's Runnable is passed to
     * its BelnovelFSMState, and its transitions name the next state.
     */
    protected static final String FSM_STATE_REQUESTING_SERIAL_NUMBER = "stateRequestingSerialNumber";
    protected static final String FSM_STATE_READING_SERIAL_NUMBER = "stateReadingSerialNumber";
    protected static final String FSM_STATE_REQUEST_NOTIFY_MEASUREMENT_CONTEXT = "stateRequestNotifyMeasurementContext";
    protected static final String FSM_STATE_REQUEST_NOTIFY_MEASUREMENT = "stateRequestNotifyMeasurement";
    protected static final String FSM_STATE_REQUEST_NOTIFY_RACP = "stateRequestNotifyRecordAccessControlPoint";
    protected static final String FSM_STATE_READING_FIRST_RECORD = "stateReadingFirstRecord";
    protected static final String FSM_STATE_READING_OTHER_RECORDS = "stateReadingOtherRecords";

    /**
     * Event that mapRawEventForCharacteristic returns for any RACP message; it moves the
     * first-record state to the other-records state, and that state to success.
     */
    protected static final String FSM_EVENT_RACP_NOTIFY = "eventRACPNotify";

    /**
     * Upper bound on the record window that REQUEST_OTHER_RECORDS computes from
     * lastSequenceNumber.
     */
    protected static final int NUMBER_OF_RECORDS_TO_RETRIEVE = 19;

    /**
     * Readings keyed by sequence number, so a measurement and a context value that carry the same
     * number fill the same GlucoseReading whichever arrives first.
     */
    protected SparseArray<BLEStandard.Glucose.GlucoseReading> currentGlucoseReadings = new SparseArray<BLEStandard.Glucose.GlucoseReading>();
    /**
     * Holds Integer.MAX_VALUE until REQUEST_OTHER_RECORDS computes the window size; reset puts it
     * back.
     */
    protected int requestedRecordCount = Integer.MAX_VALUE;
    /**
     * Overwritten by every measurement or context value, so when the other-records state starts it
     * holds the number from the latest-record reply.
     */
    protected int lastSequenceNumber = 0;

    /**
     * Reads the serial number from the Device Information Service; the read success moves the FSM
     * into stateReadingSerialNumber, where READ_SERIAL_NUMBER decodes the value.
     */
    protected final Runnable REQUEST_SERIAL_NUMBER = new Runnable() {
        @Override
        public void run() {
            Log.d("BLEGlucoseReadingController -- Requesting serial number");
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, BLEStandard.DeviceInformationService.UUID, BLEStandard.DeviceInformationService.Characteristics.SERIAL_NUMBER);
            readCharacteristic(bluetoothDevice, bluetoothGatt, characteristic);
        }
    };

    /**
     * Turns on context notifications; setupNotification reports a descriptor write with status 0
     * once subscribed, and this state moves on after eventDescriptorWriteSuccess.
     */
    protected final Runnable REQUEST_NOTIFY_CONTEXT = new Runnable() {
        @Override
        public void run() {
            Log.d("BLEGlucoseReadingController -- Requesting notify context");
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, getBluetoothPeripheral().getReadingServiceUUID(), BLEStandard.Glucose.MeasurementContext.UUID);
            setupNotification(bluetoothDevice, bluetoothGatt, characteristic);
        }
    };

    /**
     * Same as the context step, for the measurement characteristic; its values are what fill
     * currentGlucoseReadings and lastSequenceNumber.
     */
    protected final Runnable REQUEST_NOTIFY_MEASUREMENT = new Runnable() {
        @Override
        public void run() {
            Log.d("BLEGlucoseReadingController -- Requesting notify measurement");
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, getBluetoothPeripheral().getReadingServiceUUID(), BLEStandard.Glucose.Measurement.UUID);
            setupNotification(bluetoothDevice, bluetoothGatt, characteristic);
        }
    };

    /**
     * Writes the latest-record command to the RACP, so the meter sends one measurement that sets
     * lastSequenceNumber and then an RACP indication.
     */
    protected final Runnable REQUEST_LAST_RECORD = new Runnable() {
        @Override
        public void run() {
            Log.d("BLEGlucoseReadingController -- Requesting last record");
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, getBluetoothPeripheral().getReadingServiceUUID(), BLEStandard.Glucose.RecordAccessControlPoint.UUID);
            if (characteristic != null) {
                writeCharacteristic(bluetoothDevice, bluetoothGatt, characteristic, BLEStandard.Glucose.RecordAccessControlPoint.getLatestRecordCommand());
            } else {
                // Without an RACP characteristic, the state's eventCharacteristicWriteFail
                // transition sends the FSM to stateReadingFail instead of letting it wait.
                mFSM.postEvent("eventCharacteristicWriteFail");
            }
        }
    };

    protected final Runnable READING_FAIL = new Runnable() {
        @Override
        public void run() {
            Log.d("BLEGlucoseReadingController -- Reading fail");
            fail();
        }
    };

    /**
     * storeMeasurements must run before handleSuccess so that records already holds every
     * converted reading.
     */
    protected final Runnable SUBMIT_RECORDS = new Runnable() {
        @Override
        public void run() {
            Log.d("BLEGlucoseReadingController -- Submit Records");
            storeMeasurements();
            handleSuccess();
        }
    };

    protected final Runnable REQUEST_OTHER_RECORDS = new Runnable() {
        @Override
        public void run() {
            Log.d("BLEGlucoseReadingController -- Requesting other records");
            // Request at most NUMBER_OF_RECORDS_TO_RETRIEVE records, ending at the last reported sequence number
            requestedRecordCount = Math.min(lastSequenceNumber - 1, NUMBER_OF_RECORDS_TO_RETRIEVE);
            // Worked example: lastSequenceNumber 50 gives requestedRecordCount min(49, 19) = 19
            // and start 31; lastSequenceNumber 5 gives min(4, 19) = 4 and start 1;
            // lastSequenceNumber 1 gives 0 and start 1.
            int startingRecordPosition = lastSequenceNumber - requestedRecordCount;
            Log.d("BLEGlucoseReadingController -- Last Sequence number was " + lastSequenceNumber + ". Number of records to retrieve: " + requestedRecordCount);
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, getBluetoothPeripheral().getReadingServiceUUID(), BLEStandard.Glucose.RecordAccessControlPoint.UUID);
            // Unlike REQUEST_LAST_RECORD, a missing characteristic posts no event here, so the FSM
            // stays in this state.
            if (characteristic != null) {
                Log.d("BLEGlucoseReadingController -- Request records greater than or equal to " + startingRecordPosition);
                // Empty our list of current records, so we can start tracking how many records we have
                records.clear();
                writeCharacteristic(bluetoothDevice, bluetoothGatt, characteristic, BLEStandard.Glucose.RecordAccessControlPoint.getRecordsGreaterThanOrEqualCommand(startingRecordPosition));
            }
        }
    };

    /**
     * Uses an indication rather than a notification for the RACP; any value it delivers becomes
     * FSM_EVENT_RACP_NOTIFY.
     */
    protected Runnable REQUEST_RACP_COMMAND = new Runnable() {
        @Override
        public void run() {
            Log.d("BLEGlucoseReadingController -- Requesting Record Access Control Point");
            BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, getBluetoothPeripheral().getReadingServiceUUID(), BLEStandard.Glucose.RecordAccessControlPoint.UUID);
            setupIndication(bluetoothDevice, bluetoothGatt, characteristic);
        }
    };

    /**
     * Built up character by character in READ_SERIAL_NUMBER and used in every activity ID; reset
     * empties it so a new run does not append to an old serial.
     */
    private String serialNumberString = "";

    /**
     * Converts each byte of the characteristic value that was read into one char. An exception,
     * such as a null value, posts the read-fail event. The finally block clears
     * bluetoothGattCharacteristic so a later state cannot reuse this value.
     */
    protected final Runnable READ_SERIAL_NUMBER = new Runnable() {
        @Override
        public void run() {
            Log.d("BLEGlucoseReadingController -- Reading serial number");
            try {
                for (byte b : bluetoothGattCharacteristic.getValue()) {
                    serialNumberString += (char) b;
                }
                Log.d("BLEGlucoseReadingController -- Serial number found! " + serialNumberString);
                // The same success event name also drives this state's transition on to the
                // measurement-context request.
                mFSM.postEvent("eventCharacteristicReadSuccess");

            } catch (Exception e) {

                Log.e(e);

                //Something went wrong
                mFSM.postEvent("eventCharacteristicReadFail");

            } finally {
                bluetoothGattCharacteristic = null;
            }
        }
    };

    /**
     * Builds every state and transition, then starts in stateServiceDiscovery. Each state except
     * stateDone sends eventGattDisconnect somewhere. The two end states wait for the disconnect
     * before going to stateDone.
     */
    @Override
    protected void setupFSM() {

        Log.d("BLEGlucoseReadingController -- Setting up FSM");

        // Clearing first means a repeated setup does not keep states or the current state from an
        // earlier run.
        mFSM.clear();

        //The first state in which the FSM always starts
        BelnovelFSMState stateServiceDiscovery = new BelnovelFSMState("stateServiceDiscovery", null);
        stateServiceDiscovery.addTransition("eventServicesDiscovered", FSM_STATE_REQUESTING_SERIAL_NUMBER);
        stateServiceDiscovery.addTransition("eventGattDisconnect", "stateReadingFail");
        mFSM.addState(stateServiceDiscovery);

        //The initial state in the FSM. A new set of records will be requested from the Bluetooth device.
        mFSM.setCurrentState("stateServiceDiscovery");

        BelnovelFSMState stateRequestingSerialNumber = new BelnovelFSMState(FSM_STATE_REQUESTING_SERIAL_NUMBER, REQUEST_SERIAL_NUMBER);
        stateRequestingSerialNumber.addTransition("eventCharacteristicReadSuccess", FSM_STATE_READING_SERIAL_NUMBER);
        stateRequestingSerialNumber.addTransition("eventCharacteristicReadFail", "stateReadingFail");
        stateRequestingSerialNumber.addTransition("eventGattDisconnect", "stateReadingFail");
        mFSM.addState(stateRequestingSerialNumber);

        BelnovelFSMState stateReadingSerialNumber = new BelnovelFSMState(FSM_STATE_READING_SERIAL_NUMBER, READ_SERIAL_NUMBER);
        stateReadingSerialNumber.addTransition("eventCharacteristicReadSuccess", FSM_STATE_REQUEST_NOTIFY_MEASUREMENT_CONTEXT);
        stateReadingSerialNumber.addTransition("eventCharacteristicReadFail", "stateReadingFail");
        stateReadingSerialNumber.addTransition("eventGattDisconnect", "stateReadingFail");
        mFSM.addState(stateReadingSerialNumber);

        BelnovelFSMState stateRequestMeasurementContext = new BelnovelFSMState(FSM_STATE_REQUEST_NOTIFY_MEASUREMENT_CONTEXT, REQUEST_NOTIFY_CONTEXT);
        stateRequestMeasurementContext.addTransition("eventDescriptorWriteSuccess", FSM_STATE_REQUEST_NOTIFY_MEASUREMENT);
        stateRequestMeasurementContext.addTransition("eventDescriptorWriteFail", "stateReadingFail");
        stateRequestMeasurementContext.addTransition("eventGattDisconnect", "stateReadingFail");
        mFSM.addState(stateRequestMeasurementContext);

        BelnovelFSMState stateRequestMeasurement = new BelnovelFSMState(FSM_STATE_REQUEST_NOTIFY_MEASUREMENT, REQUEST_NOTIFY_MEASUREMENT);
        stateRequestMeasurement.addTransition("eventDescriptorWriteSuccess", FSM_STATE_REQUEST_NOTIFY_RACP);
        stateRequestMeasurement.addTransition("eventDescriptorWriteFail", "stateReadingFail");
        stateRequestMeasurement.addTransition("eventGattDisconnect", "stateReadingFail");
        mFSM.addState(stateRequestMeasurement);

        BelnovelFSMState stateRequestRACP = new BelnovelFSMState(FSM_STATE_REQUEST_NOTIFY_RACP, REQUEST_RACP_COMMAND);
        stateRequestRACP.addTransition("eventDescriptorWriteSuccess", FSM_STATE_READING_FIRST_RECORD);
        stateRequestRACP.addTransition("eventDescriptorWriteFail", "stateReadingFail");
        stateRequestRACP.addTransition("eventGattDisconnect", "stateReadingFail");
        mFSM.addState(stateRequestRACP);

        // At this point we have subscribed to the notifications we want and are ready to start getting records.
        // First, we will ask for the latest record, which will indicate the total, and then request all records.

        BelnovelFSMState stateReadingFirstRecord = new BelnovelFSMState(FSM_STATE_READING_FIRST_RECORD, REQUEST_LAST_RECORD);
        // While records stream in, value-changed and write-success events are ignored; only an
        // RACP message, a write failure or a disconnect changes state.
        stateReadingFirstRecord.addIgnoreEvent("eventCharacteristicChanged");
        stateReadingFirstRecord.addIgnoreEvent("eventCharacteristicWriteSuccess");
        stateReadingFirstRecord.addIgnoreEvent("eventRecordReceived");
        stateReadingFirstRecord.addTransition(FSM_EVENT_RACP_NOTIFY, FSM_STATE_READING_OTHER_RECORDS);
        stateReadingFirstRecord.addTransition("eventCharacteristicWriteFail", "stateReadingFail");
        stateReadingFirstRecord.addTransition("eventGattDisconnect", "stateReadingFail");
        mFSM.addState(stateReadingFirstRecord);

        BelnovelFSMState stateReadingOtherRecords = new BelnovelFSMState(FSM_STATE_READING_OTHER_RECORDS, REQUEST_OTHER_RECORDS);
        // Same ignore list as the first-record state; here the RACP message means the range
        // request has finished and the FSM goes to stateReadingSuccess.
        stateReadingOtherRecords.addIgnoreEvent("eventCharacteristicChanged");
        stateReadingOtherRecords.addIgnoreEvent("eventCharacteristicWriteSuccess");
        stateReadingOtherRecords.addIgnoreEvent("eventRecordReceived");
        stateReadingOtherRecords.addTransition(FSM_EVENT_RACP_NOTIFY, "stateReadingSuccess");
        stateReadingOtherRecords.addTransition("eventCharacteristicWriteFail", "stateReadingFail");
        stateReadingOtherRecords.addTransition("eventGattDisconnect", "stateReadingFail");
        mFSM.addState(stateReadingOtherRecords);

        // Success and failure each run their action once, then only a disconnect moves them to
        // stateDone.
        BelnovelFSMState stateReadingSuccess = new BelnovelFSMState("stateReadingSuccess", SUBMIT_RECORDS);
        stateReadingSuccess.addTransition("eventGattDisconnect", "stateDone");
        mFSM.addState(stateReadingSuccess);

        BelnovelFSMState stateReadingFail = new BelnovelFSMState("stateReadingFail", READING_FAIL);
        stateReadingFail.addTransition("eventGattDisconnect", "stateDone");
        mFSM.addState(stateReadingFail);

        //End of the road
        BelnovelFSMState stateDone = new BelnovelFSMState("stateDone", null);
        // Further disconnects are ignored, so stateDone is the final state.
        stateDone.addIgnoreEvent("eventGattDisconnect");
        mFSM.addState(stateDone);

    }

    /**
     * The outer observable emits the notification stream once the subscription is set up. doOnNext
     * reports the descriptor write that the FSM waits on, the identity flatMap flattens the stream
     * to byte arrays, and each array becomes an FSM event. The subscription is kept in
     * clientSubscriptions, and errors go to handleThrowable.
     */
    @Override
    void setupNotification(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic) {
        clientSubscriptions.add(setupRxNotification(device, gatt, characteristic)
                .doOnNext(new Action1<Observable<byte[]>>() {
                    @Override
                    public void call(final Observable<byte[]> notificationObservable) {
                        onDescriptorWrite(device, gatt, characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode(BLEStandard.Descriptors.ClientCharacteristicConfiguration.UUID).getUuid()), 0);
                    }
                })
                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> observable) {
                        return observable;
                    }
                })
                .subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(final byte[] bytes) {
                        mFSM.postEvent(mapRawEventForCharacteristic("eventCharacteristicChanged", characteristic, bytes));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleThrowable(throwable);
                    }
                }));
    }

    /**
     * Mirrors setupNotification, built on setupRxIndication; the RACP characteristic is set up
     * through this path.
     */
    @Override
    void setupIndication(final RxBleDevice device, final RxBleConnection gatt, final BluetoothGattCharacteristic characteristic) {
        clientSubscriptions.add(setupRxIndication(device, gatt, characteristic)
                .doOnNext(new Action1<Observable<byte[]>>() {
                    @Override
                    public void call(final Observable<byte[]> notificationObservable) {
                        onDescriptorWrite(device, gatt, characteristic.getDescriptor(CompatBluetoothUuid.getParcelUUIDfrom16BitCode(BLEStandard.Descriptors.ClientCharacteristicConfiguration.UUID).getUuid()), 0);
                    }
                })
                .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                    @Override
                    public Observable<byte[]> call(Observable<byte[]> observable) {
                        return observable;
                    }
                })
                .subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(final byte[] bytes) {
                        mFSM.postEvent(mapRawEventForCharacteristic("eventCharacteristicChanged", characteristic, bytes));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleThrowable(throwable);
                    }
                }));
    }

    /**
     * Parses measurement and context values into currentGlucoseReadings and returns the event to
     * post. Events other than eventCharacteristicChanged, and a null characteristic, pass through
     * unchanged.
     */
    protected String mapRawEventForCharacteristic(String rawEvent, BluetoothGattCharacteristic characteristic, byte[] characteristicValue) {

        Log.d("BLEGlucoseReadingController -- mapping event: " + rawEvent);

        String newEvent = rawEvent;

        switch (rawEvent) {
            case "eventCharacteristicChanged":
                if (characteristic != null) {
                    // Upper-cased before compareUuid, so the UUID's letter case does not affect
                    // the match.
                    String uuid = characteristic.getUuid().toString().toUpperCase();
                    int sequenceNumber = 0;
                    if (compareUuid(uuid, BLEStandard.Glucose.Measurement.UUID)) {
                        Log.d("BLEGlucoseReadingController -- Measurement data found!");
                        sequenceNumber = BLEStandard.Glucose.Measurement.parseSequenceNumber(characteristicValue);
                        // Assigned before the range check, so a negative result also overwrites
                        // lastSequenceNumber even though no reading is stored.
                        lastSequenceNumber = sequenceNumber;
                        if (sequenceNumber > -1) {
                            BLEStandard.Glucose.GlucoseReading reading = currentGlucoseReadings.get(sequenceNumber);
                            if (reading == null) {
                                reading = new BLEStandard.Glucose.GlucoseReading();
                            }
                            BLEStandard.Glucose.Measurement measurement = new BLEStandard.Glucose.Measurement();
                            BLEStandard.Glucose.Measurement.parse(characteristicValue, measurement);
                            reading.measurement = measurement;
                            // The stored reading's number comes from the full parse, while the map
                            // key comes from parseSequenceNumber.
                            reading.sequenceNumber = reading.measurement.sequenceNumber;
                            currentGlucoseReadings.put(sequenceNumber, reading);
                        }
                    } else if (compareUuid(uuid, BLEStandard.Glucose.MeasurementContext.UUID)) {
                        Log.d("BLEGlucoseReadingController -- Context data found!");
                        sequenceNumber = BLEStandard.Glucose.Measurement.parseSequenceNumber(characteristicValue);
                        lastSequenceNumber = sequenceNumber;
                        if (sequenceNumber > -1) {
                            BLEStandard.Glucose.GlucoseReading reading = currentGlucoseReadings.get(sequenceNumber);
                            if (reading == null) {
                                reading = new BLEStandard.Glucose.GlucoseReading();
                            }
                            BLEStandard.Glucose.MeasurementContext context = new BLEStandard.Glucose.MeasurementContext();
                            BLEStandard.Glucose.MeasurementContext.parse(characteristicValue, context);
                            reading.context = context;
                            currentGlucoseReadings.put(sequenceNumber, reading);
                        }
                    } else if (compareUuid(uuid, BLEStandard.Glucose.RecordAccessControlPoint.UUID)) {
                        //If we get any notification from the RACP characteristic, then we are done receiving records
                        newEvent = FSM_EVENT_RACP_NOTIFY;
                        // Breaking here skips the zero check below, so an RACP message always
                        // yields FSM_EVENT_RACP_NOTIFY.
                        break;
                    } else {
                        Log.d("BLEGlucoseReadingController -- Other data found...");
                    }
                    Log.d("BLEGlucoseReadingController -- Last Sequence Number: " + sequenceNumber);
                    // A sequence number of 0 is turned into eventCharacteristicWriteFail, which
                    // the reading states route to stateReadingFail. This includes the default that
                    // characteristics other than measurement and context keep.
                    if (sequenceNumber == 0) {
                        newEvent = "eventCharacteristicWriteFail";
                    }
                }
                break;
        }
        return newEvent;
    }

    /**
     * Clears the collected records, readings, window size and serial number between runs.
     */
    @Override
    protected void reset() {
        records.clear();
        currentGlucoseReadings = new SparseArray<>();
        requestedRecordCount = Integer.MAX_VALUE;
        serialNumberString = "";
    }

    protected void storeMeasurements() {
        // SparseArray keeps its keys sorted, so readings are stored in ascending sequence-number
        // order.
        for (int i = 0; i < currentGlucoseReadings.size(); i++) {
            BLEStandard.Glucose.GlucoseReading reading = currentGlucoseReadings.valueAt(i);
            if (reading != null) {
                storeMeasurement(reading);
            }
        }
    }

    /**
     * Converts one reading and builds its activity ID; for example, name "Meter", serial "ABC" and
     * sequence 12 give "Meter_ABC_" plus the formatted UTC date plus "_12".
     */
    protected synchronized void storeMeasurement(BLEStandard.Glucose.GlucoseReading reading) {
        Log.d("BLEGlucoseReadingController -- Storing measurement");
        Diabetes record = reading.toRecord(getBluetoothPeripheral());
        //Create Activity ID
        record.setActivityID(bluetoothPeripheral.getName() + "_" + serialNumberString + "_" + DateHelper.generateUTCDateFormatter().format(reading.measurement.date) + "_" + reading.sequenceNumber);
        records.add(record);
    }
}

/*
 * Reads weight measurements from a Welch Allyn scale over Bluetooth GATT. It drives a string-keyed
 * state machine whose states run entry runnables that set up indications, answer the pairing
 * challenge and write a time offset, then collect measurements until a disconnect.
 * mapRawEventToActualEvent turns raw GATT events into the machine's events, using the shared
 * bluetoothGattCharacteristic field that parseMeasurementData reads into mWeight and
 * mTimestampOfMeasurement. If the first pass ends with no records, or with a last record more than
 * ELAPSED_TIME_THRESHOLD seconds old, a second pass is requested, and the following GATT
 * disconnect reconnects instead of finishing. Records are handed off in stateDone and counted in
 * submittedRecordCount.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Reuses the superclass's runnables for the measurement, pairing, verification, time-offset and
 * measurement-processing steps, and replaces its state machine, parsing and event mapping with
 * scale-specific versions.
 */
class WelchAllynScaleReadingController extends WelchAllynBPReadingController {

    /**
     * Returned by the event mapping after a second-pass reconnect has started;
     * stateReadingCompleteSucceeded ignores it so the machine stays put while the new connection
     * runs.
     */
    protected static final String FSM_EVENT_RESTART = "eventRestart";
    /**
     * Returned when the previous connection does not close within the wait; it moves
     * stateReadingCompleteSucceeded to stateReadingCompleteFailed.
     */
    protected static final String FSM_EVENT_TIME_OUT = "eventTimeout";
    protected static final String FSM_STATE_WAITING_FOR_MEASUREMENT_INDICATION_WRITE_RETRY = "stateWaitingForMeasurementIndicationWriteRetry";
    /**
     * Passed as the delay argument of the retry state's constructor, in whatever unit
     * BelnovelFSMState uses.
     */
    protected static final long RETRY_DELAY = 200;
    /**
     * Compared with diffInSeconds in doReadingCompleteSucceeded, so it is in seconds.
     */
    protected static final long ELAPSED_TIME_THRESHOLD = 5;
    /**
     * Returned by getConnectionTimeoutInterval once isFirstPass is false, in the same unit as the
     * superclass's interval.
     */
    protected static final long SECOND_PASS_CONNECTION_TIMEOUT = 20;

    /**
     * Number of records that have already been submitted
     */
    protected int submittedRecordCount = 0;

    /**
     * Entry runnable of stateDone, also called directly by doReadingCompleteFailed to flush
     * partial results.
     */
    protected final Runnable doSubmitRecords = new Runnable() {

        @Override
        public void run() {
            Log.d("Checking if we should submit records");

            handleSuccess();

            // The count is taken before the clear. For example, two pending records with a count
            // of 0 leave the count at 2 and the list empty, so a later call does not hand the same
            // records off again.
            submittedRecordCount += records.size();
            records.clear();
        }
    };

    /**
     * Flips to false at most once per controller; reset leaves it unchanged.
     */
    protected boolean isFirstPass = true;
    /**
     * Set by doReadingCompleteSucceeded and consumed, then cleared, by the eventGattDisconnect
     * branch of the event mapping.
     */
    protected boolean secondPassRequested = false;

    protected BigDecimal mWeight = BigDecimal.ZERO;

    /**
     * Entry runnable of stateWaitingForBatteryIndicationWrite. It looks up the battery
     * characteristic in the peripheral's reading service.
     */
    protected Runnable doSetBatteryNotification = new Runnable() {
        @Override
        public void run() {
            Log.d("setting indication for SCALE result & battery");
            // Overwrites the shared characteristic field that the event mapping and parsing also
            // read.
            bluetoothGattCharacteristic =
                    findCharacteristic(bluetoothGatt,
                            getBluetoothPeripheral().getReadingServiceUUID(),
                            BaseWelchAllynController.WELCH_ALLYN_SCALE_BATTERY_CHARACTERISTIC_READ);
            // If the characteristic is absent, no indication is set up and the state waits for
            // another event, such as a GATT disconnect.
            if (null != bluetoothGattCharacteristic) {
                setupIndication(bluetoothDevice, bluetoothGatt, bluetoothGattCharacteristic);
            }
        }
    };

    @Override
    protected void processMeasurement() {
        Log.d("process measurement runnable");
        // BigDecimal.equals also compares scale, so only a zero with scale 0 counts as "no
        // measurement" and produces no record.
        if (!mTimestampOfMeasurement.equals(BigDecimal.ZERO)) {
            Log.d("ACTUAL MEASUREMENT!!!");
            Weight weightRecord = new Weight(bluetoothPeripheral);
            weightRecord.setWeight(mWeight);

            Log.d("Weight measurement:" + weightRecord.getWeight());

            // The raw timestamp is turned into a Date by the 2010-offset helper. That Date is what
            // doReadingCompleteSucceeded compares against the current time.
            weightRecord.setTimestamp(BaseWelchAllynController.getDateFrom2010Offset(mTimestampOfMeasurement));
            records.add(weightRecord);
        }
    }

    @Override
    protected void setupFSM() {

        Log.d("SCALE setupFSM being invoked");

        // Clearing first keeps repeated setup calls from stacking duplicate states.
        this.mFSM.clear();

        // Entry state with no runnable; it only waits for the paired or unpaired event that the
        // mapping derives from service discovery.
        BelnovelFSMState theState = new BelnovelFSMState("stateWaitingForServiceDiscovery", null);

        theState.addTransition("eventDiscoveredPairedPeripheral", "stateWaitingForMeasurementIndicationWrite");
        theState.addTransition("eventDiscoveredUnpairedPeripheral", "stateReadingCompleteFailed");
        theState.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");

        // The start state is set while it is the only state added; the rest follow.
        this.mFSM.addState(theState);

        // set the current state of the state machine
        this.mFSM.setCurrentState("stateWaitingForServiceDiscovery");

        // Start of the main chain: measurement indication, battery indication, pairing indication,
        // random number, verification, quiet timeout, time offset, measurement data, then the
        // success state on disconnect.
        theState = new BelnovelFSMState("stateWaitingForMeasurementIndicationWrite", this.doSetMeasurementNotification);

        theState.addTransition("eventDescriptorWriteSuccess", "stateWaitingForBatteryIndicationWrite");
        // A failed measurement descriptor write gets one delayed retry; only this state routes a
        // write failure to the retry state.
        theState.addTransition("eventDescriptorWriteFail", WelchAllynScaleReadingController.FSM_STATE_WAITING_FOR_MEASUREMENT_INDICATION_WRITE_RETRY);
        theState.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");

        this.mFSM.addState(theState);

        // Battery Level
        theState = new BelnovelFSMState("stateWaitingForBatteryIndicationWrite", this.doSetBatteryNotification);

        theState.addTransition("eventDescriptorWriteSuccess", "stateWaitingForPairingIndicationWrite");
        theState.addTransition("eventDescriptorWriteFail", "stateReadingCompleteFailed");
        theState.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        this.mFSM.addState(theState);


        // The retry reruns the same runnable after RETRY_DELAY; a second failure ends the reading
        // as failed.
        theState = new BelnovelFSMState(WelchAllynScaleReadingController.FSM_STATE_WAITING_FOR_MEASUREMENT_INDICATION_WRITE_RETRY, this.doSetMeasurementNotification, WelchAllynScaleReadingController.RETRY_DELAY);
        theState.addTransition("eventDescriptorWriteSuccess", "stateWaitingForBatteryIndicationWrite");
        theState.addTransition("eventDescriptorWriteFail", "stateReadingCompleteFailed");
        theState.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        this.mFSM.addState(theState);

        // pairing data
        theState = new BelnovelFSMState("stateWaitingForPairingIndicationWrite", this.doSetPairingDataNotification);
        theState.addTransition("eventDescriptorWriteSuccess", "stateWaitingForRandomNumber");
        theState.addTransition("eventDescriptorWriteFail", "stateReadingCompleteFailed");
        theState.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        // The random number may arrive before the pairing descriptor write is acknowledged, so it
        // jumps straight to sending the verification.
        theState.addTransition("eventRandomNumberReceived", "stateWaitingForVerificationWrite");
        // Battery indications enabled in the previous state may already be arriving and must not
        // stall the pairing step.
        theState.addIgnoreEvent("eventBatteryReceived");
        this.mFSM.addState(theState);

        theState = new BelnovelFSMState("stateWaitingForRandomNumber", null);
        theState.addTransition("eventRandomNumberReceived", "stateWaitingForVerificationWrite");
        theState.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        this.mFSM.addState(theState);

        // send the password (verification code)
        theState = new BelnovelFSMState("stateWaitingForVerificationWrite", doSendVerification);
        theState.addTransition("eventCharacteristicWriteSuccess", "stateVerificationSent");
        theState.addTransition("eventCharacteristicWriteFail", "stateReadingCompleteFailed");
        theState.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        // A late descriptor write acknowledgement can arrive here and is dropped rather than
        // treated as an unknown event.
        theState.addIgnoreEvent("eventDescriptorWriteSuccess");
        this.mFSM.addState(theState);

        // a quiet timeout after the verification is treated as success
        theState = new BelnovelFSMState("stateVerificationSent", null);
        // TIMEOUT_500_MS with no failure after sending the verification counts as accepted.
        theState.setTimeout(BaseWelchAllynController.TIMEOUT_500_MS, "eventTimedOutHappilyAfterVerification");
        theState.addTransition("eventTimedOutHappilyAfterVerification", "stateWaitingForTimeOffsetWrite");
        theState.addIgnoreEvent("eventCharacteristicWriteSuccess");
        theState.addTransition("eventCharacteristicWriteFail", "stateReadingCompleteFailed");
        theState.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        this.mFSM.addState(theState);

        // send time offset
        theState = new BelnovelFSMState("stateWaitingForTimeOffsetWrite", doWriteTimeOffset);
        theState.addTransition("eventCharacteristicWriteSuccess", "stateWaitingForMeasurementData");
        // A measurement that arrives before the time-offset write is acknowledged also advances
        // the machine.
        theState.addTransition("eventBpReceived", "stateWaitingForMeasurementData");
        // Raw characteristic changes the mapping could not classify are ignored here, for example
        // a measurement whose parsed fields were null.
        theState.addIgnoreEvent("eventCharacteristicChanged");
        theState.addTransition("eventCharacteristicWriteFail", "stateReadingCompleteFailed");
        theState.addTransition("eventGattDisconnect", "stateReadingCompleteFailed");
        theState.addIgnoreEvent("eventBatteryReceived");
        this.mFSM.addState(theState);

        theState = new BelnovelFSMState("stateWaitingForMeasurementData", doProcessMeasurementData);
        // Each further measurement targets this same state, so multiple readings can accumulate
        // before the scale disconnects.
        theState.addTransition("eventBpReceived", "stateWaitingForMeasurementData");
        // Either a GATT disconnect or the scale's own disconnect command ends the data phase as a
        // success.
        theState.addTransition("eventGattDisconnect", "stateReadingCompleteSucceeded");
        theState.addTransition("eventDisconnectReceived", "stateReadingCompleteSucceeded");
        theState.addIgnoreEvent("eventBatteryReceived");
        this.mFSM.addState(theState);



        // Its runnable may request a second pass. The next GATT disconnect is then mapped to
        // FSM_EVENT_RESTART or FSM_EVENT_TIME_OUT instead of reaching stateDone.
        theState = new BelnovelFSMState("stateReadingCompleteSucceeded", doReadingCompleteSucceeded);
        theState.addTransition(FSM_EVENT_TIME_OUT, "stateReadingCompleteFailed");
        theState.addTransition("eventGattDisconnect", "stateDone");

        theState.addIgnoreEvent(FSM_EVENT_RESTART);

        this.mFSM.addState(theState);

        // Its runnable either fails outright or flushes partial records and halts.
        theState = new BelnovelFSMState("stateReadingCompleteFailed", doReadingCompleteFailed);
        theState.addTransition("eventGattDisconnect", "stateDone");
        this.mFSM.addState(theState);

        // The self-transition absorbs any further disconnect events once the reading has finished.
        theState = new BelnovelFSMState("stateDone", doSubmitRecords);
        theState.addTransition("eventGattDisconnect", "stateDone");
        this.mFSM.addState(theState);
    }



    @Override
    protected void parseMeasurementData() {
        Log.d("Parsing scale data");
        // Both fields are overwritten on every measurement notification, reading a float for
        // weight and an unsigned 32-bit timestamp at fixed offsets.
        mWeight = BLEStandard.Util.readBigDecimalFromCharacteristic(bluetoothGattCharacteristic, BluetoothGattCharacteristic.FORMAT_FLOAT, BaseWelchAllynController.WELCH_ALLYN_READING_WEIGHT_OFFSET, false);
        mTimestampOfMeasurement = BLEStandard.Util.readBigDecimalFromCharacteristic(bluetoothGattCharacteristic, BluetoothGattCharacteristic.FORMAT_UINT32, BaseWelchAllynController.WELCH_ALLYN_READING_TIMESTAMP_FOR_WEIGHT_OFFSET, false);
    }

    /**
     * Map a raw event to the event the state machine acts on.
     */

    @Override
    protected synchronized String mapRawEventToActualEvent(String rawEvent) {

        // Unmatched events, and matched cases that set nothing, pass through unchanged.
        String returnEvent = rawEvent;

        switch (rawEvent) {
            case "eventServicesDiscovered":

                // take care of Welch Allyn Pairing
                // The password is kept in a static field of BaseWelchAllynController, so it is
                // shared by every instance. With no stored password the peripheral counts as
                // unpaired and the reading fails.
                BaseWelchAllynController.mPassword = BaseWelchAllynController.getPasswordFromSessionData(this.getBluetoothPeripheral(), this.bluetoothDevice.getBluetoothDevice());

                if (BaseWelchAllynController.mPassword == null) {
                    Log.w("found Welch Allyn Scale but we have no password for it");
                    returnEvent = "eventDiscoveredUnpairedPeripheral";
                } else {
                    returnEvent = "eventDiscoveredPairedPeripheral";
                }

                break;
            case "eventCharacteristicChanged":
                // Identify the source characteristic
                String characteristicUUID = this.bluetoothGattCharacteristic.getUuid().toString().toUpperCase();

                // The changed characteristic's UUID is taken from the shared field, so that field
                // must hold the characteristic that changed; it is uppercased before comparison.
                if (compareUuid(characteristicUUID, BaseWelchAllynController.WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ)) {
                    byte[] theValue = this.bluetoothGattCharacteristic.getValue();

                    // The first byte is read as an unsigned command code in the range 0 to 255.
                    int command = this.bluetoothGattCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                    // The first byte is a command code. A password and any unknown code throw rather
                    // than map to an event.
                    if (BaseWelchAllynController.WELCH_ALLYN_COMMAND_PASSWORD == command) { // "receive password"
                        throw new IllegalStateException("got password from device during read");
                    } else if (BaseWelchAllynController.WELCH_ALLYN_COMMAND_RANDOM_NUMBER == command) { // "receive random number"
                        returnEvent = "eventRandomNumberReceived";

                        // The random number goes into a static buffer shared by every instance.
                        // System.arraycopy throws if the value is shorter than offset plus length.
                        System.arraycopy(theValue, BaseWelchAllynController.WELCH_ALLYN_PAIRING_DATA_BYTE_OFFSET, BaseWelchAllynController.mRandomNumber, 0, BaseWelchAllynController.WELCH_ALLYN_PAIRING_DATA_BYTE_LEN);
                        Log.i("EVENT: got random number");
                    } else if (BaseWelchAllynController.WELCH_ALLYN_COMMAND_DISCONNECT == command) {
                        returnEvent = "eventDisconnectReceived";
                    } else {
                        throw new IllegalStateException("received unknown command code from Welch Allyn during reading:" + command);
                    }

                } else if (compareUuid(characteristicUUID, this.getBluetoothPeripheral().getCharacteristicUUID())) {
                    // Parsing happens before classification, so mWeight and
                    // mTimestampOfMeasurement always reflect the latest notification.
                    parseMeasurementData();

                    if (null != this.mTimestampOfMeasurement &&
                            null != this.mWeight) {

                        Log.i("EVENT: got measurement");
                        returnEvent = "eventBpReceived";
                    } else {
                        // The raw event is returned unchanged here, and the time-offset state
                        // ignores it.
                        Log.w("Received a characteristic change when not ready to read...");
                    }
                } else if (compareUuid(characteristicUUID,
                        BaseWelchAllynController.WELCH_ALLYN_SCALE_BATTERY_CHARACTERISTIC_READ)) {
                    // Used only to be ignored by the states that allow it; no battery value is
                    // read.
                    returnEvent = "eventBatteryReceived";
                }

                break;

            case "eventGattDisconnect":
                // Without a pending second pass the raw disconnect passes through and drives the
                // normal transitions.
                if (this.secondPassRequested) {

                    this.secondPassRequested = false;

                    // The retry budget is restored so the second connection gets its own three
                    // attempts.
                    Log.d("WelchAllyn 2nd pass starting");
                    // allow connection retries again
                    this.numberOfGattConnectRetriesAllowed = 3;

                    // wait for the previous connection to close
                    long startTime = System.currentTimeMillis();
                    boolean timedOut = false;

                    // The loop polls every 100 ms for up to 5000 ms until the old connection has
                    // been released, blocking the caller inside this synchronized method. If it
                    // clears after about 300 ms, the loop exits after three sleeps. An interrupt
                    // only logs and keeps polling.
                    while (this.peripheralFound ||
                            this.bluetoothGatt != null) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        long now = System.currentTimeMillis();
                        if ((now - startTime) > 5000L) {
                            timedOut = true;
                            break;
                        }
                    }

                    if (!timedOut) {
                        // The new connection starts before the restart event is returned, and the
                        // success state ignores that event while the second pass runs.
                        performOperationForPeripheral(this.getBluetoothPeripheral());
                        returnEvent = FSM_EVENT_RESTART;
                    } else {
                        // The FSM_EVENT_TIME_OUT returned here sends the machine to the failed
                        // state, which still submits any records already read.
                        returnEvent = FSM_EVENT_TIME_OUT;
                    }
                }
                break;
        }

        Log.d(returnEvent);

        return returnEvent;
    }


    /**
     * Reset the Controller so that it's ready for another request
     */
    @Override
    protected void reset() {
        // The superclass state is reset first, then the scale-specific count and weight; the pass
        // flags are left as they are.
        super.reset();

        this.submittedRecordCount = 0;
        this.mWeight = BigDecimal.ZERO;
    }

    @Override
    protected long getConnectionTimeoutInterval() {
        // On the first pass the superclass interval applies; afterwards
        // SECOND_PASS_CONNECTION_TIMEOUT is returned.
        Log.d("connectionTimeoutInterval override");
        // the second pass uses a shorter timeout
        return (this.isFirstPass) ? super.getConnectionTimeoutInterval() : SECOND_PASS_CONNECTION_TIMEOUT;
    }

    /**
     * A runnable that requests a second pass if the first pass
     * read no records or only old ones
     */
    protected Runnable doReadingCompleteSucceeded = new Runnable() {

        @Override
        public void run() {
            Log.d("reading complete succeeded runnable");
            // An empty first pass always asks for a second pass; an empty second pass requests
            // nothing, so the machine proceeds to stateDone on disconnect.
            if ((records.isEmpty()) && (isFirstPass)) {

                Log.d("Records are empty, enabling second pass");
                isFirstPass = false;
                secondPassRequested = true;

            } else if (!records.isEmpty()) {
                // Only the last record in the list is checked, which treats it as the newest.
                Date dateOfLastReading = records.get(records.size() - 1).getTimestamp();
                Date now = new Date();

                // Integer division truncates: a reading 5.9 s old gives 5, which is not above the
                // threshold of 5, while one 6.2 s old gives 6 and triggers a second pass.
                long diffInSeconds = (now.getTime() - dateOfLastReading.getTime()) / BaseWelchAllynController.TIME_UNIT_MS_PER_SEC;

                if ((isFirstPass) && (diffInSeconds > ELAPSED_TIME_THRESHOLD)) {
                    Log.d("Records too old, enable second pass");
                    isFirstPass = false;
                    secondPassRequested = true;
                }
            }
        }
    };

    /**
     * A runnable that fails the reading if nothing was read,
     * otherwise submits what was read and halts
     */
    protected Runnable doReadingCompleteFailed = new Runnable() {

        @Override
        public void run() {
            Log.d("reading complete failed runnable");
            // Fails only when nothing is pending and nothing has been submitted before; otherwise
            // it submits what is held and halts.
            if ((records.isEmpty()) && (submittedRecordCount == 0)) {
                fail();
            } else {
                // flush what we got anyway
                doSubmitRecords.run();
                // stop trying to read
                haltOperation();
            }
        }
    };
}

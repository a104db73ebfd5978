/*
 * Holds the constants and static helpers that Welch Allyn controllers share: the state and event
 * names for their state machines, the command byte values, the byte offsets of fields in pairing
 * responses and readings, and the baseline date for device time. The helpers build the verify and
 * set-time command payloads, convert a device timestamp back to a Date, and fetch a stored pairing
 * password from a peripheral's session data. The verify payload reads the static mPassword and
 * mRandomNumber buffers, so both must hold the current session's bytes before getVerificationData
 * is called.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothDevice;

import com.polidea.rxandroidble.RxBleDevice;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared constants and helpers for Welch Allyn controllers
 */
class BaseWelchAllynController {
    /**
     * The timeout is in milliseconds, and TIME_UNIT_MS_PER_SEC converts between the device's
     * seconds and Java's milliseconds.
     */
    static final int TIMEOUT_500_MS = 500;
    static final long TIME_UNIT_MS_PER_SEC = 1000;

    /**
     * These static buffers are shared by every controller that uses this class, and they are
     * combined byte by byte in getVerificationData.
     */
    static byte[] mPassword = new byte[4];
    static byte[] mRandomNumber = new byte[4];

    static final String WELCH_ALLYN_PAIRING_CHARACTERISTIC_READ = "00008A82-0000-1000-8000-00805F9B34FB";
    static final String WELCH_ALLYN_PAIRING_CHARACTERISTIC_WRITE = "00008A81-0000-1000-8000-00805F9B34FB";

    static final String WELCH_ALLYN_SCALE_BATTERY_CHARACTERISTIC_READ = "8A22";

    static final int WELCH_ALLYN_PAIRING_COMMAND_BYTE_OFFSET = 0x00;
    static final int WELCH_ALLYN_PAIRING_COMMAND_BYTE_LEN = 1;
    static final int WELCH_ALLYN_PAIRING_DATA_BYTE_OFFSET = 0x01;
    static final int WELCH_ALLYN_PAIRING_DATA_BYTE_LEN = 4;
    /**
     * A pairing response is 1 + 4 = 5 bytes: the command byte at offset 0, followed by 4 data
     * bytes starting at offset 1.
     */
    static final int WELCH_ALLYN_PAIRING_RESPONSE_BYTE_LEN = WELCH_ALLYN_PAIRING_DATA_BYTE_OFFSET + WELCH_ALLYN_PAIRING_DATA_BYTE_LEN;

    /**
     * Byte offsets into the reading payloads, with separate timestamp offsets for blood pressure
     * (7) and weight (5) readings, and heart rate at 0x0B, which is 11.
     */
    static final int WELCH_ALLYN_READING_SYSTOLIC_OFFSET = 0x01;
    static final int WELCH_ALLYN_READING_DIASTOLIC_OFFSET = 0x03;
    static final int WELCH_ALLYN_READING_TIMESTAMP_FOR_BP_OFFSET = 0x07;
    static final int WELCH_ALLYN_READING_WEIGHT_OFFSET = 0x01;
    static final int WELCH_ALLYN_READING_TIMESTAMP_FOR_WEIGHT_OFFSET = 0x05;
    static final int WELCH_ALLYN_READING_HEART_RATE_OFFSET = 0x0B;

    /**
     * Both getTimeOffset and getDateFrom2010Offset count seconds from this baseline, and the month
     * is 0-based as GregorianCalendar expects.
     */
    static final int WELCH_ALLYN_TIME_OFFSET_BASELINE_YEAR = 2010;
    static final int WELCH_ALLYN_TIME_OFFSET_BASELINE_MONTH = 0; //0 index
    static final int WELCH_ALLYN_TIME_OFFSET_BASELINE_DAY = 1;

    /**
     * Each command value goes into byte 0 of a payload.
     */
    static final int WELCH_ALLYN_COMMAND_PASSWORD = 0xA0;
    static final int WELCH_ALLYN_COMMAND_RANDOM_NUMBER = 0xA1;
    static final int WELCH_ALLYN_COMMAND_SET_DATE_TIME = 0x02;
    static final int WELCH_ALLYN_COMMAND_VERIFY = 0x20;
    static final int WELCH_ALLYN_COMMAND_DISCONNECT = 0x22;

    static final String FSM_STATE_WAITING_FOR_SERVICE_DISCOVERY = "stateWaitingForServiceDiscovery";
    static final String FSM_STATE_WAITING_FOR_PAIRING_INDICATION_WRITE = "stateWaitingForPairingIndicationWrite";
    static final String FSM_STATE_WAITING_FOR_PASSWORD_INDICATION = "stateWaitingForPasswordIndication";
    static final String FSM_STATE_WAITING_FOR_MEASUREMENT_INDICATION_WRITE = "stateWaitingForMeasurementIndicationWrite";
    static final String FSM_STATE_WAITING_FOR_RANDOM_NUMBER = "stateWaitingForRandomNumber";
    static final String FSM_STATE_VERIFICATION_SENT = "stateVerificationSent";
    static final String FSM_STATE_PAIRING_COMPLETE_FAILED = "statePairingCompleteFailed";
    static final String FSM_STATE_PAIRING_COMPLETE_SUCCEEDED = "statePairingCompleteSucceeded";
    static final String FSM_STATE_READING_COMPLETE_SUCCEEDED = "stateReadingCompleteSucceeded";
    static final String FSM_STATE_READING_COMPLETE_FAILED = "stateReadingCompleteFailed";
    static final String FSM_STATE_DONE = "stateDone";
    static final String FSM_STATE_RESTART = "stateRestart";

    static final String FSM_STATE_WAITING_FOR_TIME_OFFSET_WRITE = "stateWaitingForTimeOffsetWrite";
    static final String FSM_STATE_WAITING_FOR_ENABLE_DISCONNECT_WRITE = "stateWaitingForEnableDisconnectWrite";
    static final String FSM_STATE_WAITING_FOR_BATTERY_INDICATION_WRITE = "stateWaitingForBatteryIndicationWrite";
    static final String FSM_STATE_WAITING_FOR_ACCOUNT_ID_WRITE = "stateWaitingForAccountIDWrite";
    static final String FSM_STATE_WAITING_FOR_MEASUREMENT_DATA = "stateWaitingForMeasurementData";

    static final String FSM_EVENT_MEASUREMENT_RECEIVED = "eventBpReceived";
    static final String FSM_EVENT_DISCONNECT_RECEIVED = "eventDisconnectReceived";
    static final String FSM_EVENT_BATTERY_RECEIVED = "eventBatteryReceived";
    static final String FSM_EVENT_TIMED_OUT_HAPPILY_AFTER_VERIFICATION = "eventTimedOutHappilyAfterVerification";
    static final String FSM_EVENT_SECOND_PASS_NO_OP = "eventSecondPassNoOp";
    static final String FSM_EVENT_TIME_CHANGE = "eventTimeChange";

    static final String FSM_EVENT_DISCOVERED_PAIRED_PERIPHERAL = "eventDiscoveredPairedPeripheral";
    static final String FSM_EVENT_DISCOVERED_UNPAIRED_PERIPHERAL = "eventDiscoveredUnpairedPeripheral";
    static final String FSM_EVENT_PASSWORD_RECEIVED = "eventPasswordReceived";
    static final String FSM_EVENT_RANDOM_NUMBER_RECEIVED = "eventRandomNumberReceived";

    //builds the verify command: the command byte followed by the password XORed with the random number
    static byte[] getVerificationData() {
        // The verify payload is 5 bytes: the command byte, then four bytes made by XOR-ing
        // matching bytes, for example 0x12 ^ 0x34 = 0x26, with the cast needed because XOR on
        // bytes gives an int.
        byte[] verificationPasswordBytes = new byte[5];
        verificationPasswordBytes[0] = WELCH_ALLYN_COMMAND_VERIFY;
        verificationPasswordBytes[1] = (byte) (mPassword[0] ^ mRandomNumber[0]);
        verificationPasswordBytes[2] = (byte) (mPassword[1] ^ mRandomNumber[1]);
        verificationPasswordBytes[3] = (byte) (mPassword[2] ^ mRandomNumber[2]);
        verificationPasswordBytes[4] = (byte) (mPassword[3] ^ mRandomNumber[3]);
        return verificationPasswordBytes;
    }

    static byte[] getTimeOffset() {
        byte[] setDateTimeBytes = new byte[5];
        setDateTimeBytes[0] = WELCH_ALLYN_COMMAND_SET_DATE_TIME;

        // The baseline is built in the default time zone, and the difference is taken in
        // milliseconds and then divided down to whole seconds.
        Date referenceDate = new GregorianCalendar(WELCH_ALLYN_TIME_OFFSET_BASELINE_YEAR, WELCH_ALLYN_TIME_OFFSET_BASELINE_MONTH, WELCH_ALLYN_TIME_OFFSET_BASELINE_DAY).getTime();
        Date nowDate = new Date();
        long timeOffSecs = (nowDate.getTime() - referenceDate.getTime()) / TIME_UNIT_MS_PER_SEC;
        // ByteBuffer is big-endian by default, so timeBuff[0] is the most significant byte;
        // copying it in reverse gives little-endian, for example 0x01020304 becomes 04 03 02 01
        // after the command byte.
        byte[] timeBuff = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt((int) timeOffSecs).array();
        // seconds since the baseline, little-endian
        setDateTimeBytes[1] = timeBuff[3];
        setDateTimeBytes[2] = timeBuff[2];
        setDateTimeBytes[3] = timeBuff[1];
        setDateTimeBytes[4] = timeBuff[0];

        return setDateTimeBytes;
    }

    static Date getDateFrom2010Offset(BigDecimal timestampOfMeasurement) {
        // A zero timestamp marks a reading that was never set, so it is rejected rather than
        // turned into the baseline date.
        if (BigDecimal.ZERO.equals(timestampOfMeasurement)) {
            throw new IllegalStateException("tried to convert uninitialized measurement date");
        }
        Date referenceDate = new GregorianCalendar(WELCH_ALLYN_TIME_OFFSET_BASELINE_YEAR, WELCH_ALLYN_TIME_OFFSET_BASELINE_MONTH, WELCH_ALLYN_TIME_OFFSET_BASELINE_DAY).getTime();
        long referenceMillis = referenceDate.getTime();
        // The offset is whole seconds, and any fraction is dropped by longValue; for example 90
        // becomes the baseline plus 90,000 ms.
        long millisOfMeasurement = referenceMillis + (timestampOfMeasurement.longValue() * TIME_UNIT_MS_PER_SEC);
        return new Date(millisOfMeasurement);
    }

    static byte[] getPasswordFromSessionData(final BluetoothPeripheral welchAllynPeripheral, RxBleDevice theDevice) {
        // This overload unwraps the platform BluetoothDevice and uses the address-based lookup.
        return getPasswordFromSessionData(welchAllynPeripheral, theDevice.getBluetoothDevice());
    }

    static byte[] getPasswordFromSessionData(final BluetoothPeripheral welchAllynPeripheral, final BluetoothDevice theDevice) {
        byte[] toReturn = null;
        // Session data is keyed by the device's address, and the method returns null when there is
        // no session or no "password" entry; the cast expects the entry to be a byte[].
        ConcurrentHashMap<String, Object> theSessionData = welchAllynPeripheral.getSessionData(theDevice.getAddress());
        if (theSessionData != null) {

            Object passwordValue = theSessionData.get("password");
            if (passwordValue != null) {
                toReturn = (byte[]) passwordValue;
            }
        }
        return toReturn;
    }


}

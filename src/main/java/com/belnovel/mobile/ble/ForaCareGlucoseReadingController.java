/*
 * Drives a glucose meter over Bluetooth LE through a request and response exchange on one custom
 * characteristic, and turns the device's stored measurements into Diabetes records.
 * onServicesDiscovered finds that characteristic and posts the first stateMachine step. Each
 * request case writes a command and moves machineState to a matching listen case, which the next
 * characteristic or descriptor callback feeds. A valid reply falls straight into the next request.
 * In order, the exchange sets the clock, reads both serial halves, counts records, reads date and
 * value for at most the newest 20, then sends shutoff.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.belnovel.common.ByteUtil;
import com.belnovel.common.DateHelper;
import com.belnovel.mobile.record.Diabetes;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

class ForaCareGlucoseReadingController extends BluetoothReadingController {

    /**
     * A decoded value equal to BLOOD_GLUCOSE_HIGH_READING is replaced with
     * BLOOD_GLUCOSE_ABOVE_SCALE in bloodGlucoseReadingFromData, so a raw 14 is stored as 999.
     */
    final int BLOOD_GLUCOSE_HIGH_READING = 14;
    final int BLOOD_GLUCOSE_ABOVE_SCALE = 999;
    final int BLOOD_GLUCOSE_LOW_READING = 0;
    final int BLOOD_GLUCOSE_BELOW_SCALE = 0;
    /**
     * Byte index where the 16-bit glucose value starts, used for both the reading notification and
     * the measurement-result reply.
     */
    private final int CUSTOM_CHARACTERISTIC_BLOOD_GLUCOSE_OFFSET = 2;
    /**
     * Minimum payload length accepted in LISTEN_FOR_READING; shorter notifications are ignored and
     * the state stays put.
     */
    private final int VALID_DATA_LENGTH = 13;

    private final long STATE_MACHINE_HEARTBEAT_MS = 20;
    /**
     * Reading starts at the total minus this value, so only the newest records are fetched.
     */
    private final int MAX_NUMBER_OF_RECORDS_TO_RETIEVE = 20;
    /**
     * Set in onServicesDiscovered; every request case writes to it, so it must be found before any
     * request step runs.
     */
    BluetoothGattCharacteristic discoveredCustomCharacteristic;
    /**
     * Starts at SEND_CUSTOM_INDICATION_COMMAND, so the first step enables indications on the
     * custom characteristic.
     */
    ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates machineState =
            ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_CUSTOM_INDICATION_COMMAND;
    /**
     * Starts at zero; LISTEN_FOR_READING accepts a reading only while it is still zero, and each
     * measurement result replaces it with a new value.
     */
    BigDecimal bloodGlucose = new BigDecimal(0);
    /**
     * Starts empty and grows by eight hex characters per serial reply, reaching sixteen after both
     * halves.
     */
    private String serialNumberString = "";
    private int totalNumberOfRecords;
    private String measurementDateTimeString;
    private Date measurementDateTime;
    /**
     * Holds only the step most recently posted by runStateMachine, since each post replaces it.
     */
    private Runnable pendingStateMachineStep;
    /**
     * Record index sent in bytes 2 and 3 of the date-time and result requests; it counts up to
     * totalNumberOfRecords.
     */
    private int sequenceNumber;

    /**
     * Runs one step for the current machineState. Callbacks pass either a characteristic
     * (notifications) or a descriptor (write acks), with the other null. Listen cases break with
     * the state unchanged when the data is from another characteristic or shorter than
     * CUSTOM_CONFIGURATION_DATA_LENGTH, so the exchange just waits for the next callback.
     */
    void stateMachine(RxBleDevice rxBleDevice, RxBleConnection rxBleConnection, BluetoothGattCharacteristic characteristic,
                      BluetoothGattDescriptor descriptor, int status) {
        Log.i(machineState.getText());

        // A fresh buffer for each call; request cases fill it from a command template and then add
        // the checksum.
        byte[] outboundCommandBytes = new byte[ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH];

        switch (machineState) {

            case LISTEN_FOR_READING_NOTIFICATION_RECEIVED:
                // Advances only when the acknowledged write was to the Client Characteristic
                // Configuration descriptor.
                if (descriptor != null && compareUuid(descriptor.getUuid().toString().toUpperCase(), BLEStandard.Descriptors.ClientCharacteristicConfiguration.UUID)) {
                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_READING;
                }
                break;

            case LISTEN_FOR_READING:
                // Takes the first long-enough notification from the peripheral's reading
                // characteristic; once bloodGlucose is non-zero, later notifications are ignored.
                if (characteristic != null
                        && compareUuid(characteristic.getUuid().toString().toUpperCase(), getBluetoothPeripheral().getCharacteristicUUID())
                        && characteristic.getValue().length >= VALID_DATA_LENGTH && bloodGlucose.intValue() == 0) {
                    bloodGlucoseReadingFromData(characteristic);
                    // Set only so its text is logged. It is then replaced by
                    // SEND_WRITE_CLOCK_TIME_REQUEST, which the descriptor-write acknowledgment
                    // runs.
                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_CUSTOM_INDICATION_COMMAND;
                    Log.i(machineState.getText());
                    writeClientCharacteristicConfigurationDescriptorProperty(rxBleDevice, rxBleConnection, discoveredCustomCharacteristic);
                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_WRITE_CLOCK_TIME_REQUEST;
                }
                break;

            case SEND_CUSTOM_INDICATION_COMMAND:
                // The state moves before the write, so the descriptor-write callback that follows
                // finds the clock request waiting.
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_WRITE_CLOCK_TIME_REQUEST;
                writeClientCharacteristicConfigurationDescriptorProperty(rxBleDevice, rxBleConnection, discoveredCustomCharacteristic);
                break;

            case SEND_WRITE_CLOCK_TIME_REQUEST:
                ByteUtil.setByteArray(outboundCommandBytes, ForaCareBaseController.WRITE_CLOCK_TIME);
                // Lets ForaCareBaseController add its clock data to the buffer before setCheckSum
                // runs over it.
                ForaCareBaseController.setWriteClockData(outboundCommandBytes);
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.setCheckSum(outboundCommandBytes));
                writeCharacteristic(rxBleDevice, rxBleConnection, discoveredCustomCharacteristic, discoveredCustomCharacteristic.getValue());
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_CLOCK_TIME;
                break;
            case LISTEN_FOR_CLOCK_TIME: {
                // Any full-length reply on the custom characteristic counts as the clock answer;
                // its content is not checked.
                if (!characteristic.getUuid().toString().toUpperCase().equals(ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC)) {
                    break;
                }
                byte[] responsecode = characteristic.getValue();
                if (responsecode.length < ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH) {
                    break;
                }
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_SERIAL_NUMBER0_REQUEST;
                Log.i(machineState.getText());
            }
            // falls through: the next request is sent right away

            case SEND_SERIAL_NUMBER0_REQUEST:
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.READ_SERIAL_NUMBER0);
                writeCharacteristic(rxBleDevice, rxBleConnection, discoveredCustomCharacteristic, ForaCareBaseController.READ_SERIAL_NUMBER0);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_SERIAL_NUMBER0;
                break;
            case LISTEN_FOR_SERIAL_NUMBER0: {
                if (!characteristic.getUuid().toString().toUpperCase().equals(ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC)) {
                    break;
                }
                byte[] serialnumberBytes = characteristic.getValue();
                if (serialnumberBytes.length < ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH) {
                    break;
                }
                // Bytes 5 down to 2 are printed most significant first; for example, bytes 2 to 5
                // of 0x78 0x56 0x34 0x12 append "12345678". %02X prints a negative byte as two
                // unsigned hex digits.
                serialNumberString = serialNumberString + String.format("%02X%02X%02X%02X",
                        serialnumberBytes[5], serialnumberBytes[4],
                        serialnumberBytes[3], serialnumberBytes[2]);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_SERIAL_NUMBER1_REQUEST;
                Log.i(machineState.getText());
            }
            // falls through: the next request is sent right away

            case SEND_SERIAL_NUMBER1_REQUEST:
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.READ_SERIAL_NUMBER1);
                writeCharacteristic(rxBleDevice, rxBleConnection, discoveredCustomCharacteristic, ForaCareBaseController.READ_SERIAL_NUMBER1);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_SERIAL_NUMBER1;
                break;
            case LISTEN_FOR_SERIAL_NUMBER1: {
                if (!characteristic.getUuid().toString().toUpperCase().equals(ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC)) {
                    break;
                }
                byte[] serialnumberBytes = characteristic.getValue();
                if (serialnumberBytes.length < ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH) {
                    break;
                }
                // The second half is appended after the first, which gives a 16-character serial.
                serialNumberString = serialNumberString + String.format("%02X%02X%02X%02X",
                        serialnumberBytes[5], serialnumberBytes[4],
                        serialnumberBytes[3], serialnumberBytes[2]);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_NUMBER_OF_MEASUREMENTS_REQUEST;
                Log.i(machineState.getText());
            }
            // falls through: the next request is sent right away

            case SEND_NUMBER_OF_MEASUREMENTS_REQUEST:
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.READ_NUMBER_OF_MEASUREMENTS);
                writeCharacteristic(rxBleDevice, rxBleConnection, discoveredCustomCharacteristic, ForaCareBaseController.READ_NUMBER_OF_MEASUREMENTS);
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_NUMBER_OF_MEASUREMENTS;
                break;
            case LISTEN_FOR_NUMBER_OF_MEASUREMENTS: {
                if (!characteristic.getUuid().toString().toUpperCase().equals(ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC)) {
                    break;
                }
                byte[] numberofmeasurementsbytes = characteristic.getValue();
                if (numberofmeasurementsbytes.length < ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH) {
                    break;
                }
                // Little-endian 16-bit count from bytes 2 and 3; bytes 0x2C and 0x01 give 44 + 1 *
                // 256 = 300.
                totalNumberOfRecords = (0xff & numberofmeasurementsbytes[2]) + ((0xff & numberofmeasurementsbytes[3]) * 256);
                if (totalNumberOfRecords != 0) {
                    // With 300 records this starts at 280 and reads indices 280 to 299. With 5
                    // records, max keeps it at 0 and all five are read.
                    sequenceNumber = Math.max(0, totalNumberOfRecords - MAX_NUMBER_OF_RECORDS_TO_RETIEVE);
                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_READ_MEASUREMENT_DATE_TIME;
                    Log.i(machineState.getText());
                } else {
                    // With no records, shutoff is posted through runStateMachine, and the break
                    // stops the fall-through so the date-time request is not sent.
                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_SHUTOFF_PERIPHERAL_REQUEST;
                    runStateMachine(rxBleDevice, rxBleConnection, characteristic, descriptor, status);
                    break;
                }
            }
            // falls through: the next request is sent right away

            case SEND_READ_MEASUREMENT_DATE_TIME:
                ByteUtil.setByteArray(outboundCommandBytes, ForaCareBaseController.READ_MEASUREMENT_DATE_TIME);
                // The index goes little-endian into bytes 2 and 3; 280 (0x0118) gives 0x18 then
                // 0x01. Only its low 16 bits are sent.
                outboundCommandBytes[2] = (byte) (sequenceNumber & 0x00FF);
                outboundCommandBytes[3] = (byte) ((sequenceNumber & 0xFF00) >> 8);
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.setCheckSum(outboundCommandBytes));
                writeCharacteristic(rxBleDevice, rxBleConnection, discoveredCustomCharacteristic, discoveredCustomCharacteristic.getValue());
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_MEASUREMENT_DATE_TIME;
                break;

            case LISTEN_FOR_MEASUREMENT_DATE_TIME: {
                if (!characteristic.getUuid().toString().toUpperCase().equals(ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC)) {
                    break;
                }
                byte[] datetimebytes = characteristic.getValue();
                if (datetimebytes.length < ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH) {
                    break;
                }
                Calendar measurementDateTimeCalendar = ForaCareBaseController.createClockCalendar(datetimebytes);
                // When createClockCalendar returns null, measurementDateTime and its string keep
                // the values they already held.
                if (measurementDateTimeCalendar != null) {
                    measurementDateTime = measurementDateTimeCalendar.getTime();
                    // This UTC string later forms part of the record's activity ID.
                    measurementDateTimeString = DateHelper.generateUTCDateFormatter().format(measurementDateTime);
                }
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_READ_MEASUREMENT_RESULT;
                Log.i(machineState.getText());
            }
            // falls through: the next request is sent right away

            case SEND_READ_MEASUREMENT_RESULT:
                ByteUtil.setByteArray(outboundCommandBytes, ForaCareBaseController.READ_MEASUREMENT_GLUCOSE);
                // Uses the same index as the date-time request, so the value read pairs with the
                // time just stored.
                outboundCommandBytes[2] = (byte) (sequenceNumber & 0x00FF);
                outboundCommandBytes[3] = (byte) ((sequenceNumber & 0xFF00) >> 8);
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.setCheckSum(outboundCommandBytes));
                writeCharacteristic(rxBleDevice, rxBleConnection, discoveredCustomCharacteristic, discoveredCustomCharacteristic.getValue());
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.LISTEN_FOR_MEASUREMENT_RESULT;
                break;

            case LISTEN_FOR_MEASUREMENT_RESULT: {
                if (!characteristic.getUuid().toString().toUpperCase().equals(ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC)) {
                    break;
                }
                byte[] readinBytes = characteristic.getValue();
                if (readinBytes.length < ForaCareBaseController.CUSTOM_CONFIGURATION_DATA_LENGTH) {
                    break;
                }
                // Decodes this reply's value into bloodGlucose, replacing the previous one, before
                // the record copies it.
                bloodGlucoseReadingFromData(characteristic);
                Diabetes diabetesRecord = new Diabetes(bluetoothPeripheral);
                diabetesRecord.setBloodGlucose(bloodGlucose);
                // Joins the peripheral name, the 16-digit serial and the UTC measurement time with
                // underscores.
                diabetesRecord.setActivityID(bluetoothPeripheral.getName() + "_" + serialNumberString + "_" + measurementDateTimeString);
                diabetesRecord.setTimestamp(measurementDateTime);
                records.add(diabetesRecord);
                // The increment happens before the compare, so after index 299 of 300 the loop
                // ends. Otherwise the next date-time request is posted, and the break skips the
                // shutoff that follows.
                if (++sequenceNumber < totalNumberOfRecords) {
                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_READ_MEASUREMENT_DATE_TIME;
                    runStateMachine(rxBleDevice, rxBleConnection, characteristic, descriptor, status);
                    break;
                } else {
                    machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.SEND_SHUTOFF_PERIPHERAL_REQUEST;
                    Log.i(machineState.getText());
                }
            }
            // falls through: the next request is sent right away

            case SEND_SHUTOFF_PERIPHERAL_REQUEST:
                discoveredCustomCharacteristic.setValue(ForaCareBaseController.SHUTOFF_PERIPHERAL);
                writeCharacteristic(rxBleDevice, rxBleConnection, discoveredCustomCharacteristic, ForaCareBaseController.SHUTOFF_PERIPHERAL);
                // handleSuccess runs on the next stateMachine call after this write, when the DONE
                // case is reached.
                machineState = ForaCareBaseController.BelnovelBluetoothForaCareReadingControllerStates.DONE;
                break;

            case DONE:
                handleSuccess();
                break;

            default:
                break;
        }
    }

    @Override
    void removePendingStateMachineStep() {
        // Cancels only the last step posted by runStateMachine; earlier posts are no longer
        // referenced here.
        mHandler.removeCallbacks(pendingStateMachineStep);
    }

    @Override
    void onServicesDiscovered(RxBleDevice rxBleDevice, RxBleConnection rxBleConnection, int status) {
        // Must be found before the first request case runs; that first step is posted, not run
        // inline.
        discoveredCustomCharacteristic = findCharacteristic(rxBleConnection, ForaCareBaseController.FORACARE_CUSTOM_SERVICE, ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC);
        runStateMachine(rxBleDevice, rxBleConnection, null, null, status);
    }

    @Override
    protected void onCharacteristicChanged(RxBleDevice rxBleDevice, RxBleConnection rxBleConnection, BluetoothGattCharacteristic characteristic) {
        // state to scan for reading results
        setState(BluetoothController.ControllerState.READING);
        // Handled at once rather than posted. The descriptor is null, so descriptor-only cases do
        // nothing here.
        stateMachine(rxBleDevice, rxBleConnection, characteristic, null, 0);
    }

    // this is used to determine when the INDICATION ack has been received -- ACK is the descriptor updated
    @Override
    void onDescriptorWrite(RxBleDevice rxBleDevice, RxBleConnection rxBleConnection, BluetoothGattDescriptor descriptor, int status) {
        // note: these callback descriptors can be on base class but the stateMachine is different
        super.onDescriptorWrite(rxBleDevice, rxBleConnection, descriptor, status);
        // Passes the acknowledged descriptor with a null characteristic. After indications are
        // enabled, SEND_WRITE_CLOCK_TIME_REQUEST is the state normally waiting here.
        stateMachine(rxBleDevice, rxBleConnection, null, descriptor, status);
    }

    /**
     * Posts one stateMachine call on mHandler after STATE_MACHINE_HEARTBEAT_MS (20 ms), with the
     * arguments captured as given. It is used for the first step and for steps chained from inside
     * stateMachine, so the current step finishes before the next one starts.
     */
    void runStateMachine(final RxBleDevice rxBleDevice, final RxBleConnection rxBleConnection, final BluetoothGattCharacteristic characteristic,
                         final BluetoothGattDescriptor descriptor, final int status) {
        // if writes and reads get into a quick state, allow other processes to take precedence on the handler queue
        pendingStateMachineStep = new Runnable() {
            @Override
            public void run() {
                stateMachine(rxBleDevice, rxBleConnection, characteristic, descriptor, status);
            }
        };
        mHandler.postDelayed(pendingStateMachineStep, STATE_MACHINE_HEARTBEAT_MS);
    }

    /**
     * Reads the unsigned 16-bit value at offset 2 and rounds it to a whole number; for example,
     * bytes 0x6E 0x00 give 110, and a result of 14 is stored as 999.
     */
    protected void bloodGlucoseReadingFromData(BluetoothGattCharacteristic characteristic) {
        // bloodGlucose value is formatted in Little Endian.  Must be converted.
        bloodGlucose = BLEStandard.Util.readBigDecimalFromCharacteristic(characteristic, BluetoothGattCharacteristic.FORMAT_UINT16, CUSTOM_CHARACTERISTIC_BLOOD_GLUCOSE_OFFSET)
                .setScale(0, BigDecimal.ROUND_HALF_UP);

        // In the case of a placeholder for "Above Scale", replace the bloodGlucose value
        if (bloodGlucose.intValue() == BLOOD_GLUCOSE_HIGH_READING) {
            bloodGlucose = new BigDecimal(BLOOD_GLUCOSE_ABOVE_SCALE);
        }

    }
}

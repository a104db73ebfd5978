/*
 * Converts between raw byte arrays of standard Bluetooth Low Energy characteristics and the app's
 * record types, and supplies the short UUID strings for those services and characteristics. The
 * measurement parsers read a flags byte at index 0, then advance an offset through each optional
 * field in packet order, so a field's position depends on every flag checked before it. Util
 * decodes little-endian integers and the SFLOAT and FLOAT formats into BigDecimal, and DateTime
 * handles the shared seven-byte date layout in both directions. Parsed blood pressure, glucose and
 * weight values become Biometrics, Diabetes and Weight records through toRecord. For glucose, a
 * Measurement and, when flagged, a MeasurementContext are paired in a GlucoseReading first.
 */
package com.belnovel.mobile.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import com.belnovel.common.Log;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Unit;
import com.belnovel.mobile.record.Weight;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This class contains constants and helper functions
 * for various standard BLE services and characteristics.
 */
class BLEStandard {

    /**
     * Used by the nested parsers to log the exceptions they catch instead of rethrowing them.
     */
    protected static final Log Log = new Log(true);

    /**
     * Seven-byte date layout: the year as a little-endian 16-bit value, then month 1 to 12, day,
     * hour, minute and second, one byte each.
     */
    public static final class DateTime {
        public static final String UUID = "2A08";

        /**
         * Parsers add this to their offset after each date, whether or not DateTime.parse managed
         * to read it.
         */
        public static final int BYTE_SIZE = 7;

        /**
         * Sets date as the value of characteristic if valid
         * @param date Date
         * @param c BluetoothGattCharacteristic
         */
        public static void set(Date date, BluetoothGattCharacteristic c) {
            // A null date makes get encode the current time, so the characteristic is still
            // written.
            byte[] b = get(date);
            if (b != null) {
                c.setValue(b);
            }
        }

        /**
         * Returns a byte representation of date
         * @param date Date
         * @return byte[]
         */
        public static byte[] get(Date date) {
            // The calendar starts at the current time and is only moved when a date is given,
            // which is how a null date becomes the present moment.
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            if (date != null) {
                calendar.setTime(date);
            }
            byte[] b = new byte[BYTE_SIZE];
            // Low byte first: a year value of 0x0102 is written as 0x02 then 0x01.
            b[0] = (byte)(calendar.get(Calendar.YEAR) & 0xff);
            b[1] = (byte)((calendar.get(Calendar.YEAR) & 0xff00) >> 8);
            // Calendar months run 0 to 11 while the wire value runs 1 to 12, so Calendar month 2
            // is sent as 3.
            b[2] = (byte)(calendar.get(Calendar.MONTH) + 1);
            b[3] = (byte)(calendar.get(Calendar.DAY_OF_MONTH));
            b[4] = (byte)(calendar.get(Calendar.HOUR_OF_DAY));
            b[5] = (byte)(calendar.get(Calendar.MINUTE));
            b[6] = (byte)(calendar.get(Calendar.SECOND));
            return b;
        }

        /**
         * Returns a date parsed from characteristic if present
         * @param offset offset where characteristic date
         * @param c BluetoothGattCharacteristic with date
         * @return Date from c
         */
        public static Date parse(int offset, BluetoothGattCharacteristic c) {
            // Delegates to the byte[] overload with the characteristic's current value; a null
            // value ends in that overload's catch and yields the current time.
            return DateTime.parse(offset, c.getValue());
        }

        /**
         * Returns a date parsed from characteristic if present
         * @param offset offset where characteristic date
         * @param b byte[] with date
         * @return Date from b
         */
        public static Date parse(int offset, byte[] b) {
            // Returns the current time instead of a parsed date when all seven bytes are zero,
            // when the array is null, or when it holds fewer than offset + 7 bytes.
            boolean valid = false;
            try {
                for (int i = 0; i < DateTime.BYTE_SIZE; i++) {
                    if (b[i + offset] != 0) valid = true;
                }
                if (valid) {
                    Calendar calendar = Calendar.getInstance(Locale.getDefault());
                    // The year is rebuilt little-endian, e.g. bytes 0x02, 0x01 give 2 + 1 * 256 =
                    // 258; a month byte of 0 is clamped so it maps to Calendar month 0 rather than
                    // -1.
                    calendar.set((b[offset] & 0xff) + ((b[offset + 1] & 0xff) * 256), Math.max((b[offset + 2] & 0xff) - 1, 0), b[offset + 3] & 0xff, b[offset + 4] & 0xff, b[offset + 5] & 0xff, b[offset + 6] & 0xff);
                    // getInstance carries the current milliseconds, so without clearing them two
                    // parses of the same bytes would give different Date values.
                    calendar.set(Calendar.MILLISECOND, 0);
                    return calendar.getTime();
                }
            } catch (IndexOutOfBoundsException | NullPointerException e) {
                // Swallowed so that callers partway through a packet keep going; they still
                // advance their offset by BYTE_SIZE.
                Log.e(e);
            }
            return Calendar.getInstance(Locale.getDefault()).getTime();
        }
    }

    public static class Descriptors {
        public static class ClientCharacteristicConfiguration {
            public static final String UUID = "2902";
        }
    }

    public static class BloodPressureService {
        public static final String UUID = "1810";

        /**
         * One decoded blood pressure reading; pressures are stored in mmHg whichever unit the
         * device sent, and pulseRate stays null when the packet's pulse flag is clear.
         */
        public static class Measurement {
            BigDecimal diastolic;
            BigDecimal meanArterialPressure;
            BigDecimal systolic;
            BigDecimal pulseRate;
            Date timestamp;
            /**
             * parse appends four or five entries here when the status flag is set, and does not
             * clear the list first.
             */
            final List<Status> status = new ArrayList<>();
            public static final String UUID = "2A35";

            public enum Status {
                NO_MOVEMENT, MOVEMENT, CUFF_FIT, CUFF_LOOSE,
                PULSE_REGULAR, PULSE_IRREGULAR, PULSE_IN_RANGE,
                PULSE_TOO_HIGH, PULSE_TOO_LOW, PROPER_POSITION, IMPROPER_POSITION
            }

            public static void parse(BluetoothGattCharacteristic c, Measurement m) {
                parse(c.getValue(), m);
            }

            /**
             * Flag bits: 0 means kPa instead of mmHg, 1 a seven-byte timestamp, 2 a pulse rate, 3
             * a one-byte user id, 4 a two-byte status; these follow in that order after the three
             * SFLOAT pressures, which are always read.
             */
            public static void parse(byte[] valuesBytes, Measurement m) {
                try {
                    byte bFlags = valuesBytes[0];
                    int offset = 1;

                    // Bit 0 clear means the three pressures are already in mmHg and are stored
                    // unscaled.
                    if ((bFlags & 1) == 0) {
                        //systolic
                        m.systolic = Util.readBigDecimalFromCharacteristic(valuesBytes, BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
                        offset += 2;
                        //diastolic
                        m.diastolic = Util.readBigDecimalFromCharacteristic(valuesBytes, BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
                        offset += 2;
                        //mean aterial pressure
                        m.meanArterialPressure = Util.readBigDecimalFromCharacteristic(valuesBytes, BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
                        offset += 2;
                    } else {
                        // mmHg per kPa; a systolic reading of 16 kPa becomes 16 * 7.500617 =
                        // 120.009872 mmHg.
                        final BigDecimal KPA_TO_MMHG = new BigDecimal("7.500617");
                        //systolic
                        m.systolic = Util.readBigDecimalFromCharacteristic(valuesBytes, BluetoothGattCharacteristic.FORMAT_SFLOAT, offset).multiply(KPA_TO_MMHG);
                        offset += 2;
                        //diastolic
                        m.diastolic = Util.readBigDecimalFromCharacteristic(valuesBytes, BluetoothGattCharacteristic.FORMAT_SFLOAT, offset).multiply(KPA_TO_MMHG);
                        offset += 2;
                        //mean aterial pressure
                        m.meanArterialPressure = Util.readBigDecimalFromCharacteristic(valuesBytes, BluetoothGattCharacteristic.FORMAT_SFLOAT, offset).multiply(KPA_TO_MMHG);
                        offset += 2;
                    }

                    // The timestamp is read only when bit 1 is set; otherwise the reading is
                    // stamped with the time of parsing.
                    if ((bFlags & 2) != 0) {
                        //timestamp
                        m.timestamp = DateTime.parse(offset, valuesBytes);
                        offset += DateTime.BYTE_SIZE;
                    } else {
                        m.timestamp = Calendar.getInstance(Locale.getDefault()).getTime();
                    }

                    //heartrate
                    if ((bFlags & 4) != 0) {
                        m.pulseRate = Util.readBigDecimalFromCharacteristic(valuesBytes, BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
                        offset += 2;
                    }

                    // The user id is skipped, but its byte still has to be counted, or the status
                    // field would be read one byte early.
                    if ((bFlags & 8) != 0) {
                        //we'd usually read UserId here (ignored)
                        offset += 1;
                    }

                    if ((bFlags & 16) != 0) {
                        // Only the low byte of the two-byte status field is read.
                        byte s = valuesBytes[offset];

                        m.status.add((s & 1) == 0 ? Status.NO_MOVEMENT : Status.MOVEMENT);
                        m.status.add((s & 2) == 0 ? Status.CUFF_FIT : Status.CUFF_LOOSE);
                        m.status.add((s & 4) == 0 ? Status.PULSE_REGULAR : Status.PULSE_IRREGULAR);
                        // Bits 3 and 4 form a two-bit pulse range code: bit 3 alone gives 1 (too
                        // high), bit 4 alone gives 2 (too low), neither gives 0, and both give 3,
                        // which adds no pulse range entry.
                        int pr = ((s & 16)/8) + ((s & 8)/8);
                        switch (pr) {
                            case 0:
                                m.status.add(Status.PULSE_IN_RANGE);
                                break;
                            case 1:
                                m.status.add(Status.PULSE_TOO_HIGH);
                                break;
                            case 2:
                                m.status.add(Status.PULSE_TOO_LOW);
                                break;
                            default:
                        }
                        m.status.add((s & 32) == 0 ? Status.PROPER_POSITION : Status.IMPROPER_POSITION);

                        offset += 2;
                    }
                } catch (IndexOutOfBoundsException | NullPointerException e) {
                    // A truncated or null packet leaves every field read before the failure set,
                    // and the remaining ones keep their previous values.
                    Log.e(e);
                }
            }

            /**
             * Requires systolic, diastolic and pulse rate to be present, with systolic strictly
             * between 0 and 300 and diastolic strictly between 0 and 250 mmHg; mean arterial
             * pressure and timestamp are not checked, so a packet without the pulse flag is never
             * valid.
             */
            public boolean isValid() {
                return ( this.systolic != null && this.diastolic != null && this.pulseRate != null
                        && this.systolic.compareTo(new BigDecimal("300")) < 0 && this.systolic.compareTo(BigDecimal.ZERO) > 0
                        && this.diastolic.compareTo(BigDecimal.ZERO) > 0 && this.diastolic.compareTo(new BigDecimal("250")) < 0);
            }

            /**
             * Copies the three pressures, pulse rate and timestamp into a new Biometrics record;
             * the status list is not carried over.
             */
            public Biometrics toRecord(BluetoothPeripheral peripheral){
                Biometrics record = new Biometrics(peripheral);
                record.setDiastolic(this.diastolic);
                record.setSystolic(this.systolic);
                record.setMeanArterialPressure(this.meanArterialPressure);
                record.setRestingHeartrate(this.pulseRate);
                record.setTimestamp(this.timestamp);
                return record;
            }
        }
    }

    public static class CurrentTimeService {
        public static final String UUID = "1805";

        public static class CurrentTime {
            public static final String UUID = "2A2B";

        }

        /**
         * Writes only the seven DateTime bytes for the current moment into the characteristic.
         */
        public static void setCurrentTime(BluetoothGattCharacteristic c) {
            DateTime.set(new Date(), c);
        }

        /**
         * Returns the same seven-byte encoding of the current moment for callers that write it
         * themselves.
         */
        public static byte[] getCurrentTime() {
            return DateTime.get(new Date());
        }
    }

    public static class BatteryService {
        public static final String UUID = "180F";

        public static class Level {
            public static final String UUID = "2A19";
        }
    }

    public static class DeviceInformationService {
        public static final String UUID = "180A";

        public static class Characteristics {
            public static final String SYSTEM_ID = "2A23";
            public static final String MODEL_NUMBER = "2A24";
            public static final String SERIAL_NUMBER = "2A25";
            public static final String FIRMWARE_REVISION = "2A26";
            public static final String HARDWARE_REVISION = "2A27";
            public static final String SOFTWARE_REVISION = "2A28";
            public static final String MANUFACTURER_NAME = "2A29";
            public static final String IEEE_REGULATORY_CERTIFICATION_DATA_LIST = "2A2A";
            public static final String PNP_ID = "2A50";
        }
    }

    public static class Glucose {
        /**
         * Record Access Control Point commands: each starts with an op code and an operator, and
         * the filtered queries add a filter type byte and little-endian 16-bit sequence numbers.
         */
        public static class RecordAccessControlPoint {
            public static final String UUID = "2A52";
            public static final class OpCode {
                public static final byte REPORT_STORED_RECORDS = 0x01;
                public static final byte DELETE_STORED_RECORDS = 0x02;
                public static final byte ABORT_OPERATION = 0x03;
                public static final byte REPORT_NUMBER_OF_STORED_RECORDS = 0x04;
                public static final byte NUMBER_OF_STORED_RECORDS_RESPONSE = 0x05;
                public static final byte RESPONSE_CODE = 0x06;
            }

            public static final class Operand {
                public static final byte NA = 0x00;
                public static final byte FILTER_PARAMETERS_1 = 0x01;
                public static final byte FILTER_PARAMETERS_2 = 0x02;
                public static final byte NOT_INCLUDED = 0x03;
                public static final byte FILTER_PARAMETERS_3 = 0x04;
                public static final byte NUMBER_OF_RECORDS = 0x05;
                public static final byte REQUEST_OP_CODE = 0x06;
            }

            public static final class Operator {
                public static final byte NULL = 0x00;       //Null (Empty)
                public static final byte ALL_RECORDS = 0x01;       //All records (Null)
                public static final byte LESS_THAN_OR_EQUAL_TO = 0x02;       //Less than or equal to
                public static final byte GREATER_THAN_OR_EQUAL_TO = 0x03;       //Greater than or equal to
                public static final byte INCLUSIVE_RANGE = 0x04;       //Within range of (inclusive) 1st Param & 2nd Param
                public static final byte FIRST_RECORD = 0x05;       //First record(i.e. oldest record)
                public static final byte LAST_RECORD = 0x06;       //Last record (i.e. most recent record)
            }

            /**
             * Only the low 16 bits of start and end are sent, low byte first: start 300 (0x012C)
             * becomes 0x2C, 0x01.
             */
            public static byte[] getRecordsInRangeCommand(int start, int end) {
                return new byte[]{
                        //RACP_OPCODE_REPORT_RECORDS
                        OpCode.REPORT_STORED_RECORDS,
                        //Query type, RACP_OPERATOR_RANGE
                        Operator.INCLUSIVE_RANGE,
                        //Filter type
                        0x01,
                        //4 bytes for sequence number
                        (byte) (start & 0xFF), (byte) (start >> 8),
                        (byte) (end & 0xFF), (byte) (end >> 8)
                };
            }

            /**
             * Asks for every record whose sequence number is at most index; index 5 gives the
             * bytes 0x01, 0x02, 0x01, 0x05, 0x00.
             */
            public static byte[] getRecordsLessThanOrEqualCommand(int index) {
                return new byte[]{
                        //RACP_OPCODE_REPORT_RECORDS
                        OpCode.REPORT_STORED_RECORDS,
                        //Query type, RACP_OPERATOR_LTE
                        Operator.LESS_THAN_OR_EQUAL_TO,
                        //Filter type
                        0x01,
                        //2 bytes for sequence number
                        (byte) (index & 0xFF), (byte) (index >> 8)
                };
            }

            /**
             * Same layout as the less-than-or-equal command but with operator 0x03, asking for
             * records from index onward.
             */
            public static byte[] getRecordsGreaterThanOrEqualCommand(int index) {
                return new byte[]{
                        //RACP_OPCODE_REPORT_RECORDS
                        OpCode.REPORT_STORED_RECORDS,
                        //Query type, RACP_OPERATOR_GTE
                        Operator.GREATER_THAN_OR_EQUAL_TO,
                        //Filter type
                        0x01,
                        //2 bytes for sequence number
                        (byte) (index & 0xFF), (byte) (index >> 8)
                };
            }

            /**
             * Two bytes only: the last-record operator takes no filter type or operand.
             */
            public static byte[] getLatestRecordCommand() {
                return new byte[] {
                        //RACP_OPCODE_REPORT_RECORDS
                        OpCode.REPORT_STORED_RECORDS,
                        //Query last record
                        Operator.LAST_RECORD
                };
            }

        }

        /**
         * Parsed context for one glucose measurement; meal relationship and event stay NONE unless
         * their flags are set.
         */
        public static final class MeasurementContext {
            public static final String UUID = "2A34";

            int sequenceNumber;
            Diabetes.MealRelationship mealRelationship = Diabetes.MealRelationship.NONE;
            Diabetes.Event event = Diabetes.Event.NONE;

            /**
             * The sequence number sits right after the flags byte, as in the glucose measurement,
             * so both packets can be matched by it before a full parse; returns -1 when the array
             * is null or shorter than three bytes.
             */
            public static int parseSequenceNumber(byte[] valuesBytes) {
                int seq = -1;
                try {
                    int offset = 1;
                    seq = Util.readBigDecimalFromCharacteristic(valuesBytes, BluetoothGattCharacteristic.FORMAT_UINT16, offset).intValue();
                } catch (Exception e) {
                    Log.e(e);
                }
                return seq;
            }

            public static void parse(BluetoothGattCharacteristic c, MeasurementContext r) {
                parse(c.getValue(), r);
            }

            /**
             * Flags are handled in packet order: bit 7 a one-byte field that is skipped, 0
             * carbohydrate id and size, 1 meal, 2 tester health, 3 exercise, 4 medication, 6
             * HbA1c. Each adds its field's size to offset even when the value is ignored, so
             * reordering these checks shifts every later read.
             */
            public static void parse(byte[] valuesBytes, MeasurementContext r) {
                try {
                    byte bFlags = valuesBytes[0];
                    int offset = 1;
                    // If the array is too short for this read, the NullPointerException raised on
                    // the null result is caught below and sequenceNumber keeps its old value.
                    r.sequenceNumber = Util.readBigDecimalFromCharacteristic(valuesBytes, BluetoothGattCharacteristic.FORMAT_UINT16, offset).intValue();
                    offset += 2;

                    if ((bFlags & 128) != 0) {
                        offset +=1;
                    }
                    if ((bFlags & 1) != 0) {
                        //carb id & size
                        offset +=1 + 2;
                    }
                    if ((bFlags & 2) != 0) {
                        //meal
                        switch (valuesBytes[offset]) {
                            // Meal codes 1 to 4 map to BEFORE, AFTER, FASTING and RANDOM; any
                            // other byte, such as 0 or 5, maps to NONE.
                            case 1: r.mealRelationship = Diabetes.MealRelationship.BEFORE; break;
                            case 2: r.mealRelationship = Diabetes.MealRelationship.AFTER; break;
                            case 3: r.mealRelationship = Diabetes.MealRelationship.FASTING; break;
                            case 4: r.mealRelationship = Diabetes.MealRelationship.RANDOM; break;
                            default: r.mealRelationship = Diabetes.MealRelationship.NONE; break;
                        }
                        offset++;
                    }
                    if ((bFlags & 4) != 0) {
                        //tester health
                        offset++;
                    }
                    if ((bFlags & 8) != 0) {
                        //exercise duration and exercise intensity
                        r.event = Diabetes.Event.EXERCISE;
                        offset += 2 + 1;
                    }
                    // When both the exercise and medication flags are set, this check runs second,
                    // so event ends up MEDICATION.
                    if ((bFlags & 16) != 0) {
                        //medication type and medication amount
                        r.event = Diabetes.Event.MEDICATION;
                        offset += 1;
                        // Bit 5 only selects the amount's unit; both units take two bytes, so the
                        // offset moves the same either way.
                        if ((bFlags & 32) != 0) {
                            //units kg
                            offset += 2;
                        } else {
                            //units l
                            offset += 2;
                        }
                    }
                    if ((bFlags & 64) != 0) {
                        //hba1c
                        offset += 2;
                    }
                }  catch (IndexOutOfBoundsException | NullPointerException e) {
                    Log.e(e);
                }
            }
        }

        /**
         * One decoded glucose measurement; for a new instance, unit and glucose stay null when
         * flag bit 1 is clear and outOfRange stays null when flag bit 3 is clear.
         */
        public static class Measurement {
            Unit.Glucose unit;
            Date date;
            int sequenceNumber;
            BigDecimal glucose;
            Diabetes.OutOfRange outOfRange;
            /**
             * Set by parse to true when flag bit 4 is clear, meaning no context packet is expected
             * for this measurement.
             */
            public boolean skipContext = false;

            public static final String UUID = "2A18";

            /**
             * Same read as MeasurementContext.parseSequenceNumber: a UINT16 at offset 1, or -1
             * when the array is null or too short.
             */
            public static int parseSequenceNumber(byte[] valuesBytes) {
                int seq = -1;
                try {
                    int offset = 1;
                    seq = Util.readBigDecimalFromCharacteristic(valuesBytes, BluetoothGattCharacteristic.FORMAT_UINT16, offset).intValue();
                } catch (Exception e) {
                    Log.e(e);
                }
                return seq;
            }

            public static void parse(BluetoothGattCharacteristic c, Measurement r) {
                Measurement.parse(c.getValue(), r);
            }

            /**
             * After the flags byte come the sequence number at bytes 1 and 2 and the base time at
             * bytes 3 to 9, then optional fields by flag: bit 0 a time offset, bit 1 the
             * concentration with type and location (bit 2 picks mol/L over kg/L), bit 3 a two-byte
             * sensor status, and bit 4 marks that a context follows.
             */
            public static void parse(byte[] valuesBytes, Measurement r) {
                try {
                    byte bFlags = valuesBytes[0];
                    int offset = 1;
                    r.sequenceNumber = Util.readBigDecimalFromCharacteristic(valuesBytes, BluetoothGattCharacteristic.FORMAT_UINT16, offset).intValue();
                    offset += 2;
                    //DateTime(Date)
                    r.date = DateTime.parse(offset, valuesBytes);
                    offset += DateTime.BYTE_SIZE;

                    //TimeOffset
                    if ((bFlags & 1) != 0) {
                        // The SINT16 time offset is in minutes and is scaled to milliseconds.
                        // For example, 60 gives 3,600,000 ms, and a negative value moves the
                        // time back.
                        long offsetMillis = Util.readBigDecimalFromCharacteristic(valuesBytes, BluetoothGattCharacteristic.FORMAT_SINT16, offset).multiply(new BigDecimal(60000)).longValue();
                        Date d = r.date;
                        d.setTime(r.date.getTime() + offsetMillis);
                        r.date = d;
                        offset += 2;
                    }
                    //Glucose Concentration, Type and Sample Location
                    if ((bFlags & 2) != 0) {
                        //SFloat concentration followed by one byte for type and sample location
                        if ((bFlags & 4) == 0) {
                            // kg/l
                            r.unit = Unit.Glucose.KGL;
                        } else {
                            // moll/l
                            r.unit = Unit.Glucose.MOLL;
                        }
                        r.glucose = Util.readBigDecimalFromCharacteristic(valuesBytes, BluetoothGattCharacteristic.FORMAT_SFLOAT, offset);
                        // Two bytes of SFLOAT concentration plus the type and sample location
                        // byte, which is skipped.
                        offset += 2 + 1;
                    }
                    //sensor status annunciation
                    if ((bFlags & 8) != 0) {
                        // Only the low byte of the two-byte annunciation is checked: bit 5 means
                        // HIGH and wins over bit 6 (LOW) when both are set.
                        byte b = valuesBytes[offset];

                        //Inspect byte for outOfRange
                        if ((b & 32) != 0) {
                            r.outOfRange = Diabetes.OutOfRange.HIGH;
                        } else if ((b & 64) != 0) {
                            r.outOfRange = Diabetes.OutOfRange.LOW;
                        } else {
                            r.outOfRange = Diabetes.OutOfRange.IN_RANGE;
                        }
                        offset += 2;
                    }
                    // Runs last, so a packet that fails earlier leaves skipContext at its previous
                    // value, false for a new Measurement, and isComplete then requires a context.
                    r.skipContext = ((bFlags & 16) == 0);
                }  catch (IndexOutOfBoundsException | NullPointerException e) {
                    Log.e(e);
                }
            }
        }

        /**
         * Pairs a glucose measurement with its optional context; isComplete tells when toRecord
         * can run.
         */
        public static class GlucoseReading {
            Measurement measurement;
            MeasurementContext context;
            public Diabetes.MealRelationship mealRelationship;
            public int sequenceNumber;

            /**
             * Leaves both parts null, so isComplete is false until they are assigned.
             */
            protected GlucoseReading() { }

            public GlucoseReading(Measurement measurement, MeasurementContext context) {
                this.measurement = measurement;
                this.context = context;
            }

            /* Complete once the measurement is present and either needs no context or has one. */
            public boolean isComplete() {
                return measurement != null && (measurement.skipContext || context != null);
            }

            /**
             * Needs isComplete to be true: a null measurement, or a null context while skipContext
             * is false, throws NullPointerException here.
             */
            public Diabetes toRecord(BluetoothPeripheral peripheral) {
                Diabetes record = new Diabetes(peripheral);
                record.setBloodGlucoseWithUnit(this.measurement.glucose, this.measurement.unit);
                record.setTimestamp(this.measurement.date);
                // The sensor status comes with the measurement, with or without a context.
                if (this.measurement.outOfRange != Diabetes.OutOfRange.IN_RANGE) {
                    record.setOutOfRange(this.measurement.outOfRange);
                }

                // Event and meal relationship are copied only when a context was expected, and
                // only when they are not NONE, so NONE values are never written to the record.
                if (!this.measurement.skipContext) {
                    if (this.context.event != Diabetes.Event.NONE) {
                        record.setEvent(this.context.event);
                    }
                    if (this.context.mealRelationship != Diabetes.MealRelationship.NONE) {
                        record.setMealRelationship(this.context.mealRelationship);
                    }
                }
                return record;
            }
        }
    }

    /**
     * Weight Scale service; its Measurement is decoded in two steps: parse keeps raw integer
     * counts and toRecord scales them into units.
     */
    static class WeightService {
        public static String UUID = "181D";

        public static class Measurement {
            BigDecimal weight;
            BigDecimal bmi;
            BigDecimal height;
            BigDecimal userId;
            Date date;
            boolean hasHeight = false;
            boolean hasUserId = false;
            boolean hasDate = false;

            Unit.Weight unit;
            public static String UUID = "2A9D";

            /**
             * Flag bits: 0 pounds instead of kilograms, 1 a seven-byte timestamp, 2 a one-byte
             * user id, 3 BMI and height. Nothing is caught here, so a null or empty array throws,
             * while a short array yields null fields from Util and the current time from
             * DateTime.parse.
             */
            public static Measurement parse(byte[] bytes) {
                Measurement m = new Measurement();
                int offset = 0;
                byte flags = bytes[offset];
                if ((flags & 1) == 0) {
                    m.unit = Unit.Weight.Kilograms;
                } else {
                    m.unit = Unit.Weight.Pounds;
                }

                if ((flags & 2) != 0) {
                    m.hasDate = true;
                }

                if ((flags & 4) != 0) {
                    m.hasUserId = true;
                }

                if ((flags & 8) != 0) {
                    m.hasHeight = true;
                }

                offset += 1;
                // Raw count, not yet scaled; toRecord applies the 0.005 kg or 0.01 lb step.
                m.weight = Util.readBigDecimalFromCharacteristic(bytes, BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                offset += 2;

                if (m.hasDate) {
                    m.date = DateTime.parse(offset, bytes);
                    offset += DateTime.BYTE_SIZE;
                }

                if (m.hasUserId) {
                    m.userId = Util.readBigDecimalFromCharacteristic(bytes, BluetoothGattCharacteristic.FORMAT_UINT8, offset);
                    offset += 1;
                }

                if (m.hasHeight) {
                    // BMI comes before height in the packet, both as raw UINT16 counts.
                    m.bmi = Util.readBigDecimalFromCharacteristic(bytes, BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                    offset += 2;
                    m.height = Util.readBigDecimalFromCharacteristic(bytes, BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                    offset += 2;
                }

                return m;
            }

            /**
             * Replaces this.weight with the scaled value and does not keep the raw count; in
             * kilograms, raw 14000 * 5 = 70000, moved three places to 70.000 and stripped to 70,
             * and in pounds, raw 15432 becomes 154.32.
             */
            Weight toRecord(BluetoothPeripheral peripheral) {
                Weight record = new Weight(peripheral);
                if (this.unit == Unit.Weight.Kilograms) {
                    this.weight = this.weight.multiply(new BigDecimal("5")).movePointLeft(3).stripTrailingZeros();
                } else {
                    this.weight = this.weight.movePointLeft(2).stripTrailingZeros();
                }
                record.setWeightWithUnit(this.weight, this.unit);
                // Without the timestamp flag, setTimestamp is not called on the record.
                if (this.hasDate && this.date != null) {
                    record.setTimestamp(this.date);
                }
                if (this.hasHeight) {
                    // Height comes in steps of 1 mm (kilograms) or 0.1 in (pounds) and is kept in
                    // metres, as the weight in kilograms; BMI comes in steps of 0.1.
                    record.setHeight(this.height.multiply(new BigDecimal(this.unit == Unit.Weight.Kilograms ? "0.001" : "0.00254")));
                    // A raw BMI of 225 becomes 22.5.
                    record.setBmi(this.bmi.movePointLeft(1));
                }
                return record;
            }
        }
    }

    /**
     * Byte decoding shared by the parsers: little-endian integers of 8, 16 or 32 bits and the
     * 16-bit SFLOAT and 32-bit FLOAT formats, each returned as a BigDecimal.
     */
    public static class Util {
        /**
         * Integer formats go through getIntValue and float formats through getBigDecimalValue, and
         * an unknown format gives 0. For integer formats a too-short array makes getIntValue
         * return null, whose intValue() throws the NullPointerException caught here, so the result
         * is null. Float formats do no length check and throw ArrayIndexOutOfBoundsException to
         * the caller.
         */
        public static BigDecimal readBigDecimalFromCharacteristic(byte[] b, int formatType, int offset) {
            try {
                BigDecimal value;
                switch (formatType) {
                    //UINT
                    case BluetoothGattCharacteristic.FORMAT_UINT8:
                    case BluetoothGattCharacteristic.FORMAT_UINT16:
                    case BluetoothGattCharacteristic.FORMAT_UINT32:
                    //SINT
                    case BluetoothGattCharacteristic.FORMAT_SINT8:
                    case BluetoothGattCharacteristic.FORMAT_SINT16:
                    case BluetoothGattCharacteristic.FORMAT_SINT32:
                        // stripTrailingZeros keeps the value but can change the scale, so 100
                        // prints as 1E+2 with toString.
                        value = new BigDecimal(Util.getIntValue(formatType, offset, b).intValue()).stripTrailingZeros();
                        break;
                    case BluetoothGattCharacteristic.FORMAT_SFLOAT:
                    case BluetoothGattCharacteristic.FORMAT_FLOAT:
                        value = Util.getBigDecimalValue(formatType, offset, b);
                        break;
                    default:
                        value = new BigDecimal("0").stripTrailingZeros();
                }
                return value;
            } catch (NullPointerException e) {
                Log.e(e);
            }
            return null;
        }

        public static BigDecimal readBigDecimalFromCharacteristic(BluetoothGattCharacteristic c, int formatType, int offset) {
            return readBigDecimalFromCharacteristic(c, formatType, offset, false);
        }

        public static BigDecimal readBigDecimalFromCharacteristic(BluetoothGattCharacteristic c, int formatType, int offset, boolean endianSwap) {
            return readBigDecimalFromCharacteristic(c.getValue(), formatType, offset, endianSwap);
        }

        /**
         * With endianSwap the bytes are reversed inside the given array before reading, so the
         * array stays swapped afterwards; a 16-bit pair 0x01, 0x2C becomes 0x2C, 0x01 and reads as
         * 300. Other formats are read unchanged. Only NullPointerException is caught, so an offset
         * too near the end throws ArrayIndexOutOfBoundsException during the swap.
         */
        public static BigDecimal readBigDecimalFromCharacteristic(byte[] b, int formatType, int offset, boolean endianSwap) {
            try {
                if (endianSwap) {
                    byte tmp;
                    switch (formatType) {
                        case BluetoothGattCharacteristic.FORMAT_SINT16:
                        case BluetoothGattCharacteristic.FORMAT_UINT16:
                        case BluetoothGattCharacteristic.FORMAT_SFLOAT:
                            tmp = b[offset];
                            b[offset] = b[offset + 1];
                            b[offset + 1] = tmp;
                            break;
                        case BluetoothGattCharacteristic.FORMAT_SINT32:
                        case BluetoothGattCharacteristic.FORMAT_UINT32:
                        case BluetoothGattCharacteristic.FORMAT_FLOAT:
                            tmp = b[offset];
                            b[offset] = b[offset + 3];
                            b[offset + 3] = tmp;

                            tmp = b[offset + 1];
                            b[offset + 1] = b[offset + 2];
                            b[offset + 2] = tmp;
                            break;
                    }
                }
                return readBigDecimalFromCharacteristic(b, formatType, offset);
            } catch (NullPointerException e) {
                Log.e(e);
            }
            return null;
        }

        /**
         * The low four bits of each Android format constant give its byte length, e.g.
         * FORMAT_UINT16 is 0x12, giving 2. This check therefore returns null instead of reading
         * past the end, and an unlisted format also returns null.
         */
        private static Integer getIntValue(int formatType, int offset, byte[] mValue) {
            if ((offset + getTypeLen(formatType)) > mValue.length) return null;
            switch (formatType) {
                case BluetoothGattCharacteristic.FORMAT_SINT8:
                    return unsignedToSigned(unsignedByteToInt(mValue[offset]), 8);
                case BluetoothGattCharacteristic.FORMAT_UINT8:
                    return unsignedByteToInt(mValue[offset]);
                case BluetoothGattCharacteristic.FORMAT_SINT16:
                    return unsignedToSigned(unsignedBytesToInt(mValue[offset], mValue[offset + 1]), 16);
                case BluetoothGattCharacteristic.FORMAT_SINT32:
                    return unsignedToSigned(unsignedBytesToInt(mValue[offset], mValue[offset + 1],
                            mValue[offset + 2], mValue[offset + 3]), 32);
                case BluetoothGattCharacteristic.FORMAT_UINT16:
                    return unsignedBytesToInt(mValue[offset], mValue[offset + 1]);
                case BluetoothGattCharacteristic.FORMAT_UINT32:
                    return unsignedBytesToInt(mValue[offset], mValue[offset + 1],
                            mValue[offset + 2], mValue[offset + 3]);
            }
            return null;
        }

        /**
         * FORMAT_SFLOAT (0x32) and FORMAT_FLOAT (0x34) give 2 and 4 the same way.
         */
        private static int getTypeLen(int formatType) {
            return formatType & 0xF;
        }

        /**
         * Returns null for any format other than SFLOAT and FLOAT.
         */
        private static BigDecimal getBigDecimalValue(int formatType, int offset, byte[] mValue) {
            switch (formatType) {
                case BluetoothGattCharacteristic.FORMAT_SFLOAT:
                    return bytesToBigDecimal(mValue[offset], mValue[offset + 1]);
                case BluetoothGattCharacteristic.FORMAT_FLOAT:
                    return bytesToBigDecimal(mValue[offset], mValue[offset + 1], mValue[offset + 2], mValue[offset + 3]);
            }
            return null;
        }

        private static BigDecimal bytesToBigDecimal(byte b1, byte b2) {
            // SFLOAT holds a signed 12-bit mantissa in the first byte plus the low nibble of the
            // second, and a signed 4-bit base-10 exponent in the high nibble; bytes 0xD2, 0xF4
            // give mantissa 0x4D2 = 1234 and exponent -1, so 123.4.
            int mantissa = unsignedToSigned(unsignedByteToInt(b1) + ((unsignedByteToInt(b2) & 0x0f) << 8), 12);
            int exponent = unsignedToSigned(unsignedByteToInt(b2) >> 4, 4);
            return new BigDecimal(mantissa).movePointRight(exponent);
        }

        private static BigDecimal bytesToBigDecimal(byte b1, byte b2, byte b3, byte b4) {
            // FLOAT holds a signed 24-bit mantissa in the first three bytes and uses the fourth
            // byte directly as a signed exponent, so mantissa 50 with 0xFE (-2) gives 0.50.
            int mantissa = unsignedToSigned(unsignedByteToInt(b1) + (unsignedByteToInt(b2) << 8) + (unsignedByteToInt(b3) << 16), 24);
            return new BigDecimal(mantissa).movePointRight(b4);
        }

        private static int unsignedByteToInt(byte b) {
            return b & 0xFF;
        }

        /**
         * Low byte first: 0x2C, 0x01 gives 44 + 256 = 300.
         */
        private static int unsignedBytesToInt(byte b0, byte b1) {
            return (Util.unsignedByteToInt(b0) + (Util.unsignedByteToInt(b1) << 8));
        }

        /**
         * Byte 0 is the least significant and byte 3 the most significant.
         */
        private static int unsignedBytesToInt(byte b0, byte b1, byte b2, byte b3) {
            return (Util.unsignedByteToInt(b0) + (Util.unsignedByteToInt(b1) << 8)
                    + (Util.unsignedByteToInt(b2) << 16) + (Util.unsignedByteToInt(b3) << 24));
        }

        /**
         * Two's-complement conversion for a value of the given bit width: with size 12, 0xFFF has
         * bit 11 set and becomes -(2048 - 2047) = -1, while 0x7FF stays 2047. The expression 1 <<
         * size - 1 parses as 1 << (size - 1).
         */
        private static int unsignedToSigned(int unsignedInt, int size) {
            if ((unsignedInt & (1 << size - 1)) != 0) {
                unsignedInt = -1 * ((1 << size - 1) - (unsignedInt & ((1 << size - 1) - 1)));
            }
            return unsignedInt;
        }
    }
}

/*
 * Builds and decodes the 8-byte commands exchanged over one custom Bluetooth service
 * characteristic, which carry data in bytes 2 to 5 and a checksum in byte 7. It also declares the
 * state set used by reading controllers. setWriteClockData packs the current local date and time
 * into a command, calculateReadingTimeMs and createClockCalendar turn reply bytes into calendar
 * time, and setCheckSum finishes an outgoing command. The data bytes must be filled before
 * setCheckSum runs, because the checksum sums them. Both setters change the array they receive and
 * return that same array, so passing a template constant changes it for every later user.
 */
package com.belnovel.mobile.ble;

import com.belnovel.common.ByteUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

class ForaCareBaseController {

    /**
     * Each state's text is identical to its constant name, and getText returns that text.
     */
    protected enum BelnovelBluetoothForaCareReadingControllerStates {
        LISTEN_FOR_READING_NOTIFICATION_RECEIVED("LISTEN_FOR_READING_NOTIFICATION_RECEIVED"),
        LISTEN_FOR_READING("LISTEN_FOR_READING"),
        SEND_CUSTOM_INDICATION_COMMAND("SEND_CUSTOM_INDICATION_COMMAND"),
        SEND_WRITE_CLOCK_TIME_REQUEST("SEND_WRITE_CLOCK_TIME_REQUEST"),
        SEND_READ_CLOCK_TIME_REQUEST("SEND_READ_CLOCK_TIME_REQUEST"),
        LISTEN_FOR_CLOCK_TIME("LISTEN_FOR_CLOCK_TIME"),
        SEND_SERIAL_NUMBER0_REQUEST("SEND_SERIAL_NUMBER0_REQUEST"),
        LISTEN_FOR_SERIAL_NUMBER0("LISTEN_FOR_SERIAL_NUMBER0"),
        SEND_SERIAL_NUMBER1_REQUEST("SEND_SERIAL_NUMBER1_REQUEST"),
        LISTEN_FOR_SERIAL_NUMBER1("LISTEN_FOR_SERIAL_NUMBER1"),
        SEND_NUMBER_OF_MEASUREMENTS_REQUEST("SEND_NUMBER_OF_MEASUREMENTS_REQUEST"),
        LISTEN_FOR_NUMBER_OF_MEASUREMENTS("LISTEN_FOR_NUMBER_OF_MEASUREMENTS"),
        SEND_READ_MEASUREMENT_DATE_TIME("SEND_READ_MEASUREMENT_DATE_TIME"),
        LISTEN_FOR_MEASUREMENT_DATE_TIME("LISTEN_FOR_MEASUREMENT_DATE_TIME"),
        SEND_READ_MEASUREMENT_RESULT("SEND_READ_MEASUREMENT_RESULT"),
        LISTEN_FOR_MEASUREMENT_RESULT("LISTEN_FOR_MEASUREMENT_RESULT"),
        SEND_SHUTOFF_PERIPHERAL_REQUEST("SEND_SHUTOFF_PERIPHERAL_REQUEST"),
        LISTEN_FOR_SHUTOFF_PERIPHERAL_REQUEST("LISTEN_FOR_SHUTOFF_PERIPHERAL_REQUEST"),
        DONE("DONE");

        String text;
        BelnovelBluetoothForaCareReadingControllerStates(String text) {
            this.text = text;
        }

        public String getText() {
            return this.text;
        }
    }

    /**
     * Command templates of CUSTOM_CONFIGURATION_DATA_LENGTH bytes, with the four data bytes left
     * at zero.
     */
    static final byte[] READ_CLOCK_TIME = {0x51, 0x23, 0x00, 0x00, 0x00, 0x00, (byte) 0XA3, 0x17};
    static final byte[] WRITE_CLOCK_TIME = {0x51, 0x33, 0x00, 0x00, 0x00, 0x00, (byte) 0XA3, 0x00};
    static final byte[] SHUTOFF_PERIPHERAL = {0x51, 0x50, 0x00, 0x00, 0x00, 0x00, (byte) 0XA3, 0x44};
    static final byte[] READ_MEASUREMENT_DATE_TIME = {0x51, 0x25, 0x00, 0x00, 0x00, 0x00, (byte) 0XA3, 0x00};
    static final byte[] READ_MEASUREMENT_GLUCOSE = {0x51, 0x26, 0x00, 0x00, 0x00, 0x00, (byte) 0XA3, 0x00};
    static final byte[] READ_NUMBER_OF_MEASUREMENTS = {0x51, 0x2B, 0x00, 0x00, 0x00, 0x00, (byte) 0XA3, 0x1F};
    static final byte[] READ_SERIAL_NUMBER0 = {0x51, 0x28, 0x00, 0x00, 0x00, 0x00, (byte) 0XA3, 0x1C};
    static final byte[] READ_SERIAL_NUMBER1 = {0x51, 0x27, 0x00, 0x00, 0x00, 0x00, (byte) 0XA3, 0x1B};

    static final String FORACARE_CUSTOM_SERVICE = "00001523-1212-EFDE-1523-785FEABCD123";
    static final String FORACARE_CUSTOM_CHARACTERISTIC = "00001524-1212-EFDE-1523-785FEABCD123";
    /**
     * Positions of the four data bytes inside a command or clock reply.
     */
    static final int DATA_BYTE0_INDEX = 2;
    static final int DATA_BYTE1_INDEX = 3;
    static final int DATA_BYTE2_INDEX = 4;
    static final int DATA_BYTE3_INDEX = 5;
    static final int CUSTOM_CONFIGURATION_DATA_LENGTH = 8;
    static final int CHECKSUM_INDEX = 7;
    static final int TEMPERATURE_DATETIME_OFFSET = 5;
    static final int BLOOD_PRESSURE_DATE_OFFSET = 7;
    static final int CLOCK_BASE_YEAR = 2000;

    /**
     * 60000 ms is one minute.
     */
    static final int MAX_AGE_FOR_GOOD_READING_MS = 60000;

    static byte[] setWriteClockData(byte[] command) {
        final Calendar calendar = new GregorianCalendar();

        // Byte 2 holds the low three bits of the 1-based month in its top three bits and the day
        // in its low five bits; for March 15, (3 & 7) << 5 = 96, plus 15 gives 111.
        byte tempByte = (byte) (((byte) (((calendar.get(Calendar.MONTH) + 1) & 7) << 5)) + (byte) (calendar.get(Calendar.DAY_OF_MONTH) & 31));
        command[DATA_BYTE0_INDEX] = tempByte;
        // Byte 3 holds years since 2000 shifted left one bit, with the month's fourth bit at the
        // bottom; for 2024 and October, 24 << 1 = 48, and 10 & 8 >> 3 adds 1, giving 49.
        tempByte = (byte) (((byte) ((calendar.get(Calendar.YEAR) - CLOCK_BASE_YEAR) << 1)) + ((byte) (((calendar.get(Calendar.MONTH) + 1) & 8) >> 3)));
        command[DATA_BYTE1_INDEX] = tempByte;
        tempByte = (byte) calendar.get(Calendar.MINUTE);
        command[DATA_BYTE2_INDEX] = tempByte;
        // HOUR runs from 0 to 11, so adding 12 after noon gives a 24-hour value; 3 PM becomes 15.
        tempByte = (byte) (calendar.get(Calendar.HOUR) + (calendar.get(Calendar.AM_PM) == Calendar.AM ?
                0 : 12));
        command[DATA_BYTE3_INDEX] = tempByte;
        return command;
    }

    /**
     * The year is stored low byte first; bytes 0xE8 and 0x07 at timeOffset give 7 * 256 + 232 =
     * 2024. Seconds are always zero.
     */
    static long calculateReadingTimeMs(byte[] readingTimeBytes, int timeOffset) {
        final Calendar calendar = new GregorianCalendar();
        calendar.clear();
        // year is two bytes, low byte first; month, day, hour and minute are single bytes
        calendar.set((ByteUtil.byteToInt(readingTimeBytes[timeOffset + 1]) * 256) + ByteUtil.byteToInt(readingTimeBytes[timeOffset]), ByteUtil.byteToInt(readingTimeBytes[timeOffset + 2]) - 1, ByteUtil.byteToInt(readingTimeBytes[timeOffset + 3]), ByteUtil.byteToInt(readingTimeBytes[timeOffset + 4]), ByteUtil.byteToInt(readingTimeBytes[timeOffset + 5]), 0);
        return calendar.getTimeInMillis();
    }

    static long calculateClockTimeMs(byte[] clockTimeBytes) {
        final Calendar calendar = createClockCalendar(clockTimeBytes);
        return calendar.getTimeInMillis();
    }

    static Calendar createClockCalendar(byte[] clockTimeBytes) {
        final Calendar calendar = new GregorianCalendar();
        calendar.clear();

        // A reply of any other length leaves the calendar cleared, so the result is midnight on 1
        // January 1970 in the default time zone.
        if (clockTimeBytes.length == CUSTOM_CONFIGURATION_DATA_LENGTH) {
            // Reverses setWriteClockData's packing; for byte 2 = 111 and byte 3 = 48, the year is
            // 2000 + 24, the month is 0 + (111 >> 5) = 3, less 1 for Calendar, and the day is 111
            // & 31 = 15.
            calendar.set(CLOCK_BASE_YEAR + (ByteUtil.byteToInt(clockTimeBytes[3]) >> 1), ((ByteUtil.byteToInt(clockTimeBytes[3]) & 1) << 3) + (ByteUtil.byteToInt(clockTimeBytes[2]) >> 5) - 1, ByteUtil.byteToInt(clockTimeBytes[2]) & 31, ByteUtil.byteToInt(clockTimeBytes[5]) & 31, ByteUtil.byteToInt(clockTimeBytes[4]) & 63, 0);
        }
        return calendar;
    }

    static byte[] setCheckSum(byte[] command) {
        // Arrays shorter than two bytes come back unchanged.
        if (command.length < 2)
            return command;
        int lsb = 0;
        // Zeroing the last byte keeps any earlier checksum out of the new sum.
        command[command.length - 1] = 0;
        for (final byte b : command) {
            lsb += b & 0xFF;
        }
        // Only the low eight bits of the unsigned sum are kept; a sum of 0x1A3 stores 0xA3.
        command[CHECKSUM_INDEX] = (byte) lsb;
        return command;
    }
}

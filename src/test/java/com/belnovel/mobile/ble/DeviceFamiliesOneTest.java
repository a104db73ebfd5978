/*
 * Drives BluetoothPeripheralController through the shared run helper for one peripheral of each
 * family, using a BleDevice that advertises services, answers subscriptions and writes with fixed
 * bytes, and records what the controller writes. Pairing tests check the bond state and the bytes
 * written to set a device clock or clear its memory, and reading tests check the values decoded
 * into Weight, Biometrics or Diabetes records. The number passed to run picks the catalog
 * peripheral, and some tests pass a clock step of 50 ms so that the main looper's time moves while
 * they wait. The helpers build ForaCare replies with their checksum and join byte arrays, so
 * measurement packets can reuse the shared time stamp.
 */
package com.belnovel.mobile.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.ble.BleDevice;

/**
 * Pairing and readings of the A&D, Pyle, TrueMetrix, advertising scale and ForaCare families, from
 * BluetoothPeripheralController as an app calls it, each with a stand-in peripheral speaking its
 * controller's bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleDevice.Bonding.class)
public class DeviceFamiliesOneTest extends BluetoothOperationTest {

    /**
     * The A&D custom service and characteristic, declared on the monitor next to the standard
     * blood pressure service.
     */
    private static final String AD_SERVICE = "233BF000-5A34-1B6D-975C-000D5690ABE4";
    private static final String AD_CUSTOM = "233BF001-5A34-1B6D-975C-000D5690ABE4";
    /**
     * Taken from the controller itself, so the device answers on exactly the service and
     * characteristic the controller uses.
     */
    private static final String FORA_SERVICE = ForaCareBaseController.FORACARE_CUSTOM_SERVICE;
    private static final String FORA_CUSTOM = ForaCareBaseController.FORACARE_CUSTOM_CHARACTERISTIC;
    /** 2026-12-17 11:30 as the 7-byte GATT date time */
    private static final byte[] DATE_TIME = {(byte) 0xEA, 0x07, 12, 17, 11, 30, 0};

    /** A ForaCare reply: command, four data bytes, 0xA5 and the low byte of the sum. */
    private static byte[] fora(int command, int d0, int d1, int d2, int d3) {
        // The last byte starts at 0 and collects the byte sum of the first seven, wrapping as a
        // byte; for fora(0x50, 0, 0, 0, 0) that is 0x51 + 0x50 + 0xA5 = 0x146, kept as 0x46.
        byte[] b = {0x51, (byte) command, (byte) d0, (byte) d1, (byte) d2, (byte) d3, (byte) 0xA5, 0};
        for (int i = 0; i < 7; i++) {
            b[7] += b[i];
        }
        return b;
    }

    /** The ForaCare clock for 2026-12-17 11:30: month and day, year and month's high bit, minute, hour. */
    private static byte[] foraClock(int command) {
        // The data bytes are packed by shifts: (4 << 5) | 17 is 145 and (26 << 1) | 1 is 53, so
        // the four data bytes are 145, 53, 30 and 11.
        return fora(command, (4 << 5) | 17, (26 << 1) | 1, 30, 11);
    }

    private static byte[] concat(byte[] a, byte[] b, byte... c) {
        // Result length is the sum of the three lengths; a, b and then c are copied in that order.
        byte[] all = new byte[a.length + b.length + c.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        System.arraycopy(c, 0, all, a.length + b.length, c.length);
        return all;
    }

    @Test
    public void andPairingBondsSetsTheClockAndClearsTheBuffer() {
        BleDevice monitor = new BleDevice("00:11:22:33:55:02", "A&D_UA-651_0A1B")
                .advertise("1810")
                .characteristic("1810", "2A35", BleDevice.INDICATE)
                .characteristic("1810", "2A08", BleDevice.READ | BleDevice.WRITE)
                .characteristic(AD_SERVICE, AD_CUSTOM, BleDevice.READ | BleDevice.WRITE)
                .readValues(AD_CUSTOM, new byte[]{0x02, 0x00, 0x00})
                .show();

        // A pairing yields no records, so the answer is compared with an empty list.
        assertEquals(new ArrayList<>(), run(true, 2, 0));

        assertEquals(BluetoothDevice.BOND_BONDED, monitor.getDevice().getBondState());
        byte[] time = monitor.written("2A08").get(0);
        // The first Date Time value written starts with the year as two little-endian bytes, so
        // those two bytes must equal the current year.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (time[0] & 0xFF) + ((time[1] & 0xFF) << 8));
        List<byte[]> commands = monitor.written(AD_CUSTOM);
        // The two commands must be written to the custom characteristic in this order, the first
        // before the second.
        assertArrayEquals(new byte[]{0x02, 0x00, (byte) 0xD6}, commands.get(0));
        assertArrayEquals(new byte[]{0x03, 0x01, (byte) 0xA6, 0x00}, commands.get(1));
    }

    @Test
    public void andScaleReading() {
        BleDevice scale = new BleDevice("00:11:22:33:55:0E", "A&D_UC-352BLE_0A1B")
                .advertise("181D")
                .characteristic("181D", "2A9D", BleDevice.INDICATE)
                .characteristic("181D", "2A08", BleDevice.READ | BleDevice.WRITE)
                // flags (kg), weight 725 in 0.1 kg, time stamp
                .onSubscribe("2A9D", concat(new byte[]{0x00, (byte) 0xD5, 0x02}, DATE_TIME))
                .show();

        // Peripheral 14 is read with no clock step; the weight is the first record of the answer.
        Weight weight = (Weight) run(false, 14, 0).get(0);

        // The weight bytes 0xD5 and 0x02 read little-endian give 0x02D5 = 725, and at 0.1 kg a
        // step that is 72.5.
        assertEquals(new BigDecimal("72.5"), weight.getWeight());
        // The scale's clock is written once during a reading, not only when pairing.
        assertEquals(1, scale.written("2A08").size());
    }

    @Test
    public void pyleBloodPressureReading() {
        new BleDevice("00:11:22:33:55:03", "PHBPB20")
                .advertise("1810")
                .characteristic("1810", "2A35", BleDevice.INDICATE)
                // systolic, diastolic and pulse big-endian at 1, 3 and 7; the monitor hangs up after it
                .onSubscribe("2A35", new byte[]{0x00, 0x00, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00, 0x48})
                .disconnectAfterSubscribe()
                .show();

        // The monitor drops the link right after sending, so the reading must be kept even though
        // a disconnect follows it.
        Biometrics reading = (Biometrics) run(false, 3, 0).get(0);

        // The three big-endian pairs give 0x0078 = 120, 0x0050 = 80 and 0x0048 = 72.
        assertEquals(120, reading.getSystolic().intValue());
        assertEquals(80, reading.getDiastolic().intValue());
        assertEquals(72, reading.getRestingHeartrate().intValue());
    }

    @Test
    public void trueMetrixPairingSetsTheMeterClock() {
        // Both UUIDs come from the controller, so the meter exposes the characteristic the
        // controller writes to.
        String service = TrueMetrixGlucoseScanningController.TRUE_METRIX_CUSTOM_SERVICE;
        String custom = TrueMetrixGlucoseScanningController.TRUE_METRIX_CUSTOM_CHARACTERISTIC;
        BleDevice meter = new BleDevice("00:11:22:33:55:0F", "TRUE METRIX AIR")
                .advertise("1808")
                .characteristic(service, custom, BleDevice.WRITE | BleDevice.NOTIFY)
                .onWrite(custom, custom, new byte[]{11, 1})
                .onWrite(custom, custom, new byte[]{7})
                .show();

        // Pairing returns no records, with the looper clock moving 50 ms a step while the meter's
        // replies are awaited.
        assertEquals(new ArrayList<>(), run(true, 15, 50));

        assertEquals(BluetoothDevice.BOND_BONDED, meter.getDevice().getBondState());
        // The first write must be the bytes {11, 1}; the second starts with 7 followed by the
        // year's last two digits.
        assertArrayEquals(new byte[]{11, 1}, meter.written(custom).get(0));
        byte[] time = meter.written(custom).get(1);
        assertEquals(7, time[0]);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) % 100, time[1]);
    }

    @Test
    public void trueMetrixReading() {
        // flags (concentration in kg/L), sequence number 1, time, SFLOAT 120e-5, type and location
        byte[] measurement = concat(new byte[]{0x02, 0x01, 0x00}, DATE_TIME, (byte) 0x78, (byte) 0xB0, (byte) 0x11);
        // A Record Access Control Point reply: response op code 0x06, a null operator, the request
        // op code 0x01 and the result 0x01 for success.
        byte[] racpSuccess = {0x06, 0x00, 0x01, 0x01};
        // Each write to 2A52 is answered by the measurement on 2A18 first and then the RACP reply
        // on 2A52, in that order.
        String[] measurementThenRacp = {"2A18", "2A52"};
        new BleDevice("00:11:22:33:55:10", "TRUE METRIX AIR")
                .advertise("1808")
                .characteristic("180A", "2A25", BleDevice.READ)
                .readValues("2A25", "TM123".getBytes())
                .characteristic("1808", "2A18", BleDevice.NOTIFY)
                .characteristic("1808", "2A34", BleDevice.NOTIFY)
                .characteristic("1808", "2A52", BleDevice.WRITE | BleDevice.INDICATE)
                .onWrite("2A52", measurementThenRacp, measurement, racpSuccess)
                .onWrite("2A52", measurementThenRacp, measurement, racpSuccess)
                .show();

        Diabetes reading = (Diabetes) run(false, 15, 50).get(0);

        // The SFLOAT bytes 0x78 and 0xB0 read little-endian are 0xB078: exponent nibble 0xB is -5
        // and mantissa 0x078 is 120, so 120e-5 kg/L, which the record gives as 120.
        assertEquals(120, reading.getBloodGlucose().intValue());
    }

    @Test
    public void advertisingScalesReadingsFromTheirManufacturerData() {
        // units and settled bit at 6, BCD weight at 7 and 8 xor-ed with each scale's constant
        new BleDevice("00:11:22:33:55:11", "SWAN")
                .manufacturerData(0x3D98, new byte[]{0, 0, 0, 0, 0, 0, 0x01, (byte) (0x07 ^ 0x80), (byte) (0x25 ^ 0x80)})
                .show();
        // XOR with 0x80 removes the scale's mask, leaving BCD 07 and 25, which is 725 tenths, or
        // 72.5.
        assertEquals(new BigDecimal("72.5"), ((Weight) run(false, 16, 0).get(0)).getWeight());

        // This scale masks with 0xEB instead, so 0x08 ^ 0xEB and 0x04 ^ 0xEB decode to BCD 08 and
        // 04.
        new BleDevice("00:11:22:33:55:12", "QN-Scale")
                .manufacturerData(0xCE73, new byte[]{0, 0, 0, 0, 0, 0, 0x02, (byte) (0x08 ^ 0xEB), (byte) (0x04 ^ 0xEB)})
                .show();
        // BCD 08 and 04 give 804 tenths, or 80.4.
        assertEquals(new BigDecimal("80.4"), ((Weight) run(false, 17, 0).get(0)).getWeight());
    }

    @Test
    public void advertisingScaleReadsTheWeightThatFollowsASettledZero() throws InterruptedException {
        BleDevice scale = new BleDevice("00:11:22:33:55:11", "SWAN")
                .manufacturerData(0x3D98, new byte[]{0, 0, 0, 0, 0, 0, 0x01, (byte) 0x80, (byte) 0x80});
        start(false, 16);
        // Waits up to 5 seconds for the scan callback to be registered, so the zero advert has a
        // running scan to reach.
        assertTrue(BleDevice.await(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 5000));
        // the 0.0 advert reaches the running scan only; the restarted scan sees the 78.1 one
        scale.showToRunningScans();
        // 0x07 and 0x81 XOR 0x80 are BCD 07 and 01 with a leading 8, so 781 tenths, or 78.1.
        scale.manufacturerData(0x3D98, new byte[]{0, 0, 0, 0, 0, 0, 0x01, (byte) (0x07 ^ 0x80), (byte) (0x81 ^ 0x80)}).show();
        // one task at a time: a scale that gives no weight restarts its scan for ever
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds of wall time, running one main-looper task every 10 ms until
        // an answer arrives.
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        // The first answer holds 78.1, so the 0.0 reading was never reported.
        assertEquals(new BigDecimal("78.1"), ((Weight) received.get(0).get(0)).getWeight());
    }

    @Test
    public void foraCareThermometerReading() {
        new BleDevice("00:11:22:33:55:13", "FORA IR20")
                .advertise("1809")
                .characteristic("1809", "2A1C", BleDevice.INDICATE)
                .characteristic(FORA_SERVICE, FORA_CUSTOM, BleDevice.WRITE | BleDevice.INDICATE)
                // flags (time stamp), FLOAT 368e-1 °C, time stamp, type
                .onSubscribe("2A1C", concat(new byte[]{0x02, 0x70, 0x01, 0x00, (byte) 0xFF}, DATE_TIME, (byte) 0x02))
                .onWrite(FORA_CUSTOM, FORA_CUSTOM, foraClock(0x23))
                .onWrite(FORA_CUSTOM, FORA_CUSTOM, fora(0x50, 0, 0, 0, 0))
                .show();

        // The FLOAT bytes 0x70, 0x01 and 0x00 are the little-endian mantissa 0x000170 = 368, and
        // 0xFF is the exponent -1, so the temperature is 36.8.
        assertEquals(new BigDecimal("36.8"), ((Biometrics) run(false, 18, 50).get(0)).getTemperature());
    }

    @Test
    public void foraCareBloodPressureReading() {
        BleDevice monitor = new BleDevice("00:11:22:33:55:14", "FORA P30")
                .advertise("1810")
                .characteristic("1810", "2A35", BleDevice.INDICATE)
                .characteristic(FORA_SERVICE, FORA_CUSTOM, BleDevice.WRITE | BleDevice.INDICATE)
                // flags, systolic, diastolic, mean, time stamp, pulse
                .onSubscribe("2A35", concat(new byte[]{0x06, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00}, DATE_TIME, (byte) 0x48, (byte) 0x00))
                .onWrite(FORA_CUSTOM, FORA_CUSTOM, foraClock(0x23))
                .show();

        // Flags 0x06 mark a time stamp and a pulse, so the pulse bytes come after DATE_TIME and
        // the mean 0x005D is not asserted.
        Biometrics reading = (Biometrics) run(false, 19, 50).get(0);

        assertEquals(120, reading.getSystolic().intValue());
        assertEquals(80, reading.getDiastolic().intValue());
        assertEquals(72, reading.getRestingHeartrate().intValue());
        // The second write to the custom characteristic must be SHUTOFF_PERIPHERAL, so the monitor
        // is told to turn off after the reading.
        assertArrayEquals(ForaCareBaseController.SHUTOFF_PERIPHERAL, monitor.written(FORA_CUSTOM).get(1));
    }

    @Test
    public void foraCareGlucosePairingSetsTheMeterClock() {
        BleDevice meter = new BleDevice("00:11:22:33:55:15", "FORA GD40")
                .advertise("1808")
                .characteristic(FORA_SERVICE, FORA_CUSTOM, BleDevice.WRITE | BleDevice.INDICATE)
                .onWrite(FORA_CUSTOM, FORA_CUSTOM, foraClock(0x33))
                .onWrite(FORA_CUSTOM, FORA_CUSTOM, fora(0x50, 0, 0, 0, 0))
                .show();

        // Pairing peripheral 20 returns no records while the meter's clock is set.
        assertEquals(new ArrayList<>(), run(true, 20, 50));

        byte[] clock = meter.written(FORA_CUSTOM).get(0);
        // Byte 1 of a ForaCare frame is the command, here the clock command 0x33.
        assertEquals(0x33, clock[1]);
        // The upper seven bits of byte 3 hold the year less 2000; with foraClock's 53, shifting
        // right by one gives back 26.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2000, (clock[3] & 0xFF) >> 1);
        // Recomputes the checksum with the same byte wrapping as fora, so the meter would accept
        // the frame.
        byte sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += clock[i];
        }
        assertEquals(sum, clock[7]);
    }

    @Test
    public void foraCareGlucoseReadingDownloadsTheStoredMeasurements() {
        new BleDevice("00:11:22:33:55:16", "FORA GD40")
                .advertise("1808")
                .characteristic(FORA_SERVICE, FORA_CUSTOM, BleDevice.WRITE | BleDevice.INDICATE)
                .onWrite(FORA_CUSTOM, FORA_CUSTOM, foraClock(0x33))
                // serial number in two halves, then 2 stored measurements: each a date time and a value
                .onWrite(FORA_CUSTOM, FORA_CUSTOM, fora(0x28, 0x78, 0x56, 0x34, 0x12))
                .onWrite(FORA_CUSTOM, FORA_CUSTOM, fora(0x27, 0xEF, 0xCD, 0xAB, 0x90))
                .onWrite(FORA_CUSTOM, FORA_CUSTOM, fora(0x2B, 2, 0, 0, 0))
                .onWrite(FORA_CUSTOM, FORA_CUSTOM, foraClock(0x25))
                .onWrite(FORA_CUSTOM, FORA_CUSTOM, fora(0x26, 110, 0, 0, 0))
                .onWrite(FORA_CUSTOM, FORA_CUSTOM, foraClock(0x25))
                .onWrite(FORA_CUSTOM, FORA_CUSTOM, fora(0x26, 120, 0, 0, 0))
                .onWrite(FORA_CUSTOM, FORA_CUSTOM, fora(0x50, 0, 0, 0, 0))
                .show();

        List<Record> readings = run(false, 20, 50);

        // The first data byte of the 0x2B reply, 2, sets how many measurements are fetched.
        assertEquals(2, readings.size());
        // Each measurement is the clock frame followed by a 0x26 reply whose first data byte, 110
        // and then 120, is the glucose value, kept in order.
        assertEquals(110, ((Diabetes) readings.get(0)).getBloodGlucose().intValue());
        assertEquals(120, ((Diabetes) readings.get(1)).getBloodGlucose().intValue());
        // Each serial half gives its data bytes in reverse, the 0x28 half first: 0x78 0x56 0x34
        // 0x12 read as 12345678 and 0xEF 0xCD 0xAB 0x90 as 90ABCDEF, so the activity ID carries
        // 1234567890ABCDEF.
        assertTrue(readings.get(1).getActivityID().startsWith("ForaCare GD40_1234567890ABCDEF_"));
    }
}

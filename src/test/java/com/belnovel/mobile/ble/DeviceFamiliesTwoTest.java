package com.belnovel.mobile.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import standin.ble.BleDevice;

/**
 * Pairing and reading of the Welch Allyn, Roche, Omron and ChoiceMMed families (ids 21-27), from
 * BluetoothPeripheralController as an app calls it, each with a stand-in device speaking the bytes
 * its controller expects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleDevice.Bonding.class)
public class DeviceFamiliesTwoTest extends BluetoothOperationTest {

    private static final String WA_PAIRING_WRITE = "00008A81-0000-1000-8000-00805F9B34FB";
    private static final String WA_PAIRING_READ = "00008A82-0000-1000-8000-00805F9B34FB";

    /** A Welch Allyn device in pairing mode (name "1..."): password on indication, random number after the account ID. */
    private void pairWelchAllyn(String address, String service, String measurement, int id) {
        BleDevice pairing = new BleDevice(address, "1WA")
                .advertise(service)
                .characteristic(service, WA_PAIRING_WRITE, BleDevice.WRITE)
                .characteristic(service, WA_PAIRING_READ, BleDevice.INDICATE)
                .characteristic(service, measurement, BleDevice.INDICATE)
                .onFirstSubscribe(WA_PAIRING_READ, new byte[]{(byte) 0xA0, 1, 2, 3, 4})
                .onWrite(WA_PAIRING_WRITE, WA_PAIRING_READ, new byte[]{(byte) 0xA1, 0x10, 0x20, 0x30, 0x40})
                .show();
        start(true, id);
        // account ID, verification, time, then the disconnect command (34), after which the device drops the link
        assertTrue(BleDevice.await(() -> pairing.written(WA_PAIRING_WRITE).size() == 4, 10000));
        assertArrayEquals(new byte[]{34}, pairing.written(WA_PAIRING_WRITE).get(3));
        pairing.disconnect();
        assertEquals(new ArrayList<>(), result(0));
        // the verification code: password XOR random number
        assertArrayEquals(new byte[]{0x20, 0x11, 0x22, 0x33, 0x44}, pairing.written(WA_PAIRING_WRITE).get(1));
    }

    /** Seconds since 2010-01-01 (local time), little-endian, as Welch Allyn devices stamp readings. */
    private static byte[] secondsSince2010() {
        long s = (System.currentTimeMillis() - new GregorianCalendar(2010, 0, 1).getTimeInMillis()) / 1000;
        return new byte[]{(byte) s, (byte) (s >> 8), (byte) (s >> 16), (byte) (s >> 24)};
    }

    /** An Omron device: once its measurement is subscribed it sends its time, its battery, then what is given. */
    private BleDevice omron(String name, String service, String measurement, String[] on, byte[]... values) {
        return new BleDevice("00:11:22:33:44:" + name.substring(name.length() - 2), name)
                .advertise(service)
                .characteristic("1805", "2A2B", BleDevice.READ | BleDevice.WRITE | BleDevice.NOTIFY)
                .characteristic("180F", "2A19", BleDevice.READ | BleDevice.NOTIFY)
                .characteristic(service, measurement, BleDevice.INDICATE)
                .onSubscribe(measurement, on, values)
                .show();
    }

    private static final byte[] OMRON_TIME = {(byte) 0xEA, 0x07, 12, 17, 8, 30, 0, 4, 0, 0};

    @Test
    public void omronBloodPressurePairsThenReads() {
        BleDevice pairing = omron("BLEsmart_00000124", "1810", "2A35", new String[]{"2A2B", "2A19"}, OMRON_TIME, new byte[]{90});
        // pairing sets the device's clock, which answers with its new time and then drops the link
        pairing.onWrite("2A2B", "2A2B", OMRON_TIME);
        start(true, 24);
        assertTrue(BleDevice.await(() -> pairing.written("2A2B").size() == 1, 10000));
        BleDevice.await(() -> false, 500);
        pairing.disconnect();
        assertEquals(new ArrayList<>(), result(0));

        // systolic 120, diastolic 80, mean 93, pulse 64 (SFLOAT mmHg, pulse present)
        omron("BLEsmart_00000124", "1810", "2A35", new String[]{"2A2B", "2A19", "2A35"}, OMRON_TIME, new byte[]{90},
                new byte[]{0x04, 120, 0, 80, 0, 93, 0, 64, 0}).disconnectAfterSubscribe("2A35");
        Biometrics bp = (Biometrics) run(false, 24, 0).get(0);
        assertEquals(120, bp.getSystolic().intValue());
        assertEquals(80, bp.getDiastolic().intValue());
        assertEquals(64, bp.getRestingHeartrate().intValue());
    }

    @Test
    public void omronScaleReadsWeightBmiAndHeight() {
        // kilograms: 14500 x 5 g, BMI 224 x 0.1, height 1750 x 1 mm
        omron("BLEsmart_00010127", "181D", "2A9D", new String[]{"2A2B", "2A19", "2A9D"}, OMRON_TIME, new byte[]{90},
                new byte[]{0x08, (byte) 0xA4, 0x38, (byte) 0xE0, 0x00, (byte) 0xD6, 0x06}).disconnectAfterSubscribe("2A9D");
        Weight weight = (Weight) run(false, 27, 0).get(0);
        assertEquals(0, new BigDecimal("72.5").compareTo(weight.getWeight()));
        assertEquals(0, new BigDecimal("22.4").compareTo(weight.getBmi()));
        assertEquals(0, new BigDecimal("1.75").compareTo(weight.getHeight()));
    }

    /**
     * A ChoiceMMed device: channels CD01-CD04, the pairing command on CD20 answered on CD01 (byte 4:
     * 0, paired), live data on CD02 and CD03, then the reading on CD04.
     */
    private void choiceMMed(String name, byte[] reading) {
        String service = "0000BA11-0000-1000-8000-00805F9B34FB";
        new BleDevice("00:11:22:33:44:" + name.substring(name.length() - 2), name)
                .advertise(service)
                .characteristic(service, "CD01", BleDevice.NOTIFY)
                .characteristic(service, "CD02", BleDevice.NOTIFY)
                .characteristic(service, "CD03", BleDevice.NOTIFY)
                .characteristic(service, "CD04", BleDevice.NOTIFY)
                .characteristic(service, "CD20", BleDevice.WRITE)
                .onWrite("CD20", new String[]{"CD01", "CD02", "CD03", "CD04"}, new byte[]{-86, 85, 4, -79, 0, 0, -75},
                        new byte[]{-86, 85, 2, 1, 0}, new byte[]{-86, 85, 3, 1, 0}, reading)
                .show();
    }

    @Test
    public void choiceMMedPulseOximeterReading() {
        // SpO2 97 at byte 3, pulse 72 at byte 4
        choiceMMed("MD300C208", new byte[]{-86, 85, 15, 97, 72, 0, 0});
        Biometrics reading = (Biometrics) run(false, 25, 0).get(0);
        assertEquals(97, reading.getSpo2().intValue());
        assertEquals(72, reading.getRestingHeartrate().intValue());
    }

    @Test
    public void choiceMMedScaleReading() {
        // 725 x 0.1 kg, uint16 at byte 5
        choiceMMed("ChoiceMMed Scale26", new byte[]{-86, 85, 15, 0, 0, (byte) 0xD5, 0x02});
        assertEquals(new BigDecimal("72.5"), ((Weight) run(false, 26, 0).get(0)).getWeight());
    }

    /** Glucose measurement (2A18): sequence number, 2026-12-17 08:30:00, SFLOAT mg/dL as kg/L (e-5), no context. */
    private static byte[] glucose(int sequence, int mgPerDl) {
        return new byte[]{0x02, (byte) sequence, 0, (byte) 0xEA, 0x07, 12, 17, 8, 30, 0, (byte) mgPerDl, (byte) 0xB0, 0x11};
    }

    private static final byte[] RACP_DONE = {0x06, 0x00, 0x01, 0x01};

    /** A Roche meter: serial number; its last record (number last), then the records from 1 on, each batch closed on RACP. */
    private BleDevice roche(String address, int last, byte[]... records) {
        String[] on = new String[records.length + 1];
        Arrays.fill(on, "2A18");
        on[records.length] = "2A52";
        byte[][] replies = Arrays.copyOf(records, records.length + 1);
        replies[records.length] = RACP_DONE;
        return new BleDevice(address, "meter+06543210")
                .advertise("1808")
                .characteristic("180A", "2A25", BleDevice.READ)
                .characteristic("1808", "2A18", BleDevice.NOTIFY)
                .characteristic("1808", "2A34", BleDevice.NOTIFY)
                .characteristic("1808", "2A52", BleDevice.WRITE | BleDevice.INDICATE)
                .readValues("2A25", "06543210".getBytes())
                .onWrite("2A52", new String[]{"2A18", "2A52"}, records[last - 1], RACP_DONE)
                .onWrite("2A52", on, replies)
                .show();
    }

    @Test
    public void rocheGlucoseMeterPairsThenReadsItsRecords() {
        BleDevice meter = roche("00:11:22:33:44:23", 3, glucose(1, 90), glucose(2, 100), glucose(3, 110));
        // pairing bonds, then takes the notification set-up as done (5 s later)
        assertEquals(new ArrayList<>(), run(true, 23, 50));

        List<Record> records = run(false, 23, 50);
        assertEquals(3, records.size());
        assertEquals(0, new BigDecimal(90).compareTo(((Diabetes) records.get(0)).getBloodGlucose()));
        assertEquals(0, new BigDecimal(110).compareTo(((Diabetes) records.get(2)).getBloodGlucose()));
        // the records asked for: the last one, then from sequence number 1
        assertArrayEquals(new byte[]{0x01, 0x06}, meter.written("2A52").get(0));
        assertArrayEquals(new byte[]{0x01, 0x03, 0x01, 0x01, 0x00}, meter.written("2A52").get(1));
    }

    @Test
    public void rocheReadingWithNoMeterBondedReadsTheMeterFound() {
        roche("00:11:22:33:44:2B", 1, glucose(1, 110));
        assertEquals(1, run(false, 23, 50).size());
    }

    @Test
    public void welchAllynScalePairsThenReadsWithThePassword() {
        String service = "7802";
        String measurement = "00008A21-0000-1000-8000-00805F9B34FB";
        pairWelchAllyn("00:11:22:33:44:21", service, measurement, 21);

        // a scale that was never paired is passed over
        new BleDevice("00:11:22:33:44:2A", "0WA").advertise(service).show();
        byte[] t = secondsSince2010();
        BleDevice reading = new BleDevice("00:11:22:33:44:21", "0WA")
                .advertise(service)
                .characteristic(service, WA_PAIRING_WRITE, BleDevice.WRITE)
                .characteristic(service, WA_PAIRING_READ, BleDevice.INDICATE)
                .characteristic(service, measurement, BleDevice.INDICATE)
                .characteristic(service, "8A22", BleDevice.INDICATE)
                .onSubscribe(WA_PAIRING_READ, new byte[]{(byte) 0xA1, 0x05, 0x06, 0x07, 0x08})
                // verification: no answer; time: the weight (FLOAT 725e-1 kg at 1, time at 5), then the disconnect command
                .onWrite(WA_PAIRING_WRITE, WA_PAIRING_READ)
                .onWrite(WA_PAIRING_WRITE, new String[]{measurement, WA_PAIRING_READ},
                        new byte[]{0, (byte) 0xD5, 0x02, 0x00, (byte) 0xFF, t[0], t[1], t[2], t[3]}, new byte[]{0x22})
                .show();

        start(false, 21);
        assertTrue(BleDevice.await(() -> reading.written(WA_PAIRING_WRITE).size() == 2, 10000));
        BleDevice.await(() -> false, 500);
        reading.disconnect();
        Weight weight = (Weight) result(0).get(0);
        assertEquals(new BigDecimal("72.5"), weight.getWeight());
        assertArrayEquals(new byte[]{0x20, 1 ^ 5, 2 ^ 6, 3 ^ 7, 4 ^ 8}, reading.written(WA_PAIRING_WRITE).get(0));
    }

    @Test
    public void welchAllynBloodPressurePairsThenReadsWithThePassword() {
        String service = "7809";
        String measurement = "00008A91-0000-1000-8000-00805F9B34FB";
        pairWelchAllyn("00:11:22:33:44:22", service, measurement, 22);

        byte[] t = secondsSince2010();
        BleDevice reading = new BleDevice("00:11:22:33:44:22", "0WA")
                .advertise(service)
                .characteristic(service, WA_PAIRING_WRITE, BleDevice.WRITE)
                .characteristic(service, WA_PAIRING_READ, BleDevice.INDICATE)
                .characteristic(service, measurement, BleDevice.INDICATE)
                .onSubscribe(WA_PAIRING_READ, new byte[]{(byte) 0xA1, 0x05, 0x06, 0x07, 0x08})
                // systolic 120, diastolic 80 (uint16 at 1 and 3), time at 7, pulse 64 at 11
                .onSubscribe(measurement, new byte[]{0, 120, 0, 80, 0, 0, 0, t[0], t[1], t[2], t[3], 64, 0})
                .disconnectAfterSubscribe(measurement)
                .show();

        Biometrics bp = (Biometrics) run(false, 22, 0).get(0);
        assertEquals(120, bp.getSystolic().intValue());
        assertEquals(80, bp.getDiastolic().intValue());
        assertEquals(64, bp.getRestingHeartrate().intValue());
        // answered with the password kept from pairing
        assertArrayEquals(new byte[]{0x20, 1 ^ 5, 2 ^ 6, 3 ^ 7, 4 ^ 8}, reading.written(WA_PAIRING_WRITE).get(0));
    }
}

/*
 * Reads each standard GATT profile through BluetoothPeripheralController as an app would. Each
 * test shows a BleDevice that answers subscriptions or RACP writes with fixed bytes, then checks
 * the records decoded from them. Most tests go through read, which calls the inherited run with
 * its first argument false. The last two tests call the controller directly to check that one
 * operation runs at a time and that cancel ends it, and to check how a missing user or a
 * turned-off adapter is reported through the inherited listener and its errors.
 */
package com.belnovel.mobile.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.R;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import standin.ble.BleDevice;

/**
 * Readings of the standard GATT profiles, from BluetoothPeripheralController as an app calls it,
 * with a stand-in peripheral.
 */
@RunWith(RobolectricTestRunner.class)
public class StandardProfileReadingTest extends BluetoothOperationTest {

    /**
     * Reads with no clock stepping, for devices that answer as soon as they are subscribed.
     */
    private List<Record> read(int peripheralID) {
        return read(peripheralID, 0);
    }

    /** Reads the peripheral, the main looper's clock moving clockStepMs every 10 ms. */
    private List<Record> read(int peripheralID, long clockStepMs) {
        // False makes run read the peripheral rather than pair it, the same call the pairing tests
        // make with true.
        return run(false, peripheralID, clockStepMs);
    }

    @Test
    public void thermometerReading() {
        // Bytes 1 to 4 are a FLOAT: the little-endian mantissa 0x00016E is 366 and the exponent
        // 0xFF is -1, which gives 36.6 °C.
        BleDevice thermometer = new BleDevice("00:11:22:33:44:01", "Thermo 1")
                .advertise("1809")
                .characteristic("1809", "2A1C", BleDevice.INDICATE)
                // flags (type present), FLOAT 366e-1 °C, type 2 (body)
                .onSubscribe("2A1C", new byte[]{0x04, 0x6E, 0x01, 0x00, (byte) 0xFF, 0x02})
                .show();

        assertEquals(new BigDecimal("36.6"), ((Biometrics) read(1).get(0)).getTemperature());

        // Replaces what the device sends on its next subscription. Only the low byte changes:
        // 0x017E is 382, so the reading is 38.2.
        thermometer.onSubscribe("2A1C", new byte[]{0x04, 0x7E, 0x01, 0x00, (byte) 0xFF, 0x02});
        assertEquals(new BigDecimal("38.2"), ((Biometrics) read(1).get(0)).getTemperature());
        // Each of the two readings leaves one record in the Session queue.
        assertEquals(2, Session.getInstance().getQueuedRecords().size());
    }

    @Test
    public void pulseOximeterReadingKeepsTheLastValidMeasurement() {
        String service = "46A970E0-0D5F-11E2-8B5E-0002A5D5C51B";
        String measurement = "0AAD7EA0-0D60-11E2-8B5E-0002A5D5C51B";
        BleDevice nonin = new BleDevice("00:11:22:33:44:0D", "Nonin3230_502")
                .advertise(service)
                .characteristic(service, measurement, BleDevice.NOTIFY)
                // status: smart point and correct check; SpO2 at 7, pulse at 9
                .onSubscribe(measurement,
                        new byte[]{0x0A, 0x14, 0x3C, 0, 0, 0, 1, 97, 0, 72},
                        new byte[]{0x0A, 0x14, 0x3C, 0, 0, 0, 2, 98, 0, 75})
                .show();

        // Two notifications arrive with the clock stepping 50 ms every 10 ms, and the record holds
        // the second one's values, 98 and 75, not the first one's 97 and 72.
        Biometrics reading = (Biometrics) read(13, 50).get(0);

        assertEquals(new BigDecimal(98), reading.getSpo2());
        assertEquals(new BigDecimal(75), reading.getRestingHeartrate());

        // the pulse oximeter type (8) reads with the same controller
        nonin.onSubscribe(measurement, new byte[]{0x0A, 0x14, 0x3C, 0, 0, 0, 3, 95, 0, 81});
        // A different peripheral id reads the same BleDevice, now sending a single notification.
        reading = (Biometrics) read(8, 50).get(0);
        assertEquals(new BigDecimal(95), reading.getSpo2());
        assertEquals(new BigDecimal(81), reading.getRestingHeartrate());
    }

    @Test
    public void bloodPressureReadingGivesARecordForEachMeasurement() {
        // Two indications, then the link drops after the subscription, which ends the read with
        // both measurements collected.
        new BleDevice("00:11:22:33:44:04", "BP 1")
                .advertise("1810")
                .characteristic("1810", "2A35", BleDevice.INDICATE)
                // flags (pulse rate present, mmHg), SFLOAT systolic, diastolic, mean arterial pressure, pulse rate
                .onSubscribe("2A35",
                        new byte[]{0x04, 120, 0, 80, 0, 93, 0, 72, 0},
                        new byte[]{0x04, (byte) 135, 0, 85, 0, 102, 0, 66, 0})
                .disconnectAfterSubscribe()
                .show();

        List<Record> records = read(4);

        // One record for each indication, in arrival order.
        assertEquals(2, records.size());
        Biometrics first = (Biometrics) records.get(0);
        Biometrics second = (Biometrics) records.get(1);
        assertEquals(Arrays.asList(120, 80, 93, 72), Arrays.asList(first.getSystolic().intValue(), first.getDiastolic().intValue(),
                first.getMeanArterialPressure().intValue(), first.getRestingHeartrate().intValue()));
        assertEquals(Arrays.asList(135, 85, 102, 66), Arrays.asList(second.getSystolic().intValue(), second.getDiastolic().intValue(),
                second.getMeanArterialPressure().intValue(), second.getRestingHeartrate().intValue()));
    }

    @Test
    public void heartRateReadingSummarisesTheMinuteOfMeasurements() {
        new BleDevice("00:11:22:33:44:05", "HRM 1")
                .advertise("180D")
                .characteristic("180D", "2A37", BleDevice.NOTIFY)
                // flags: 16-bit heart rate, then the rate little-endian
                .onSubscribe("2A37", new byte[]{0x01, 72, 0}, new byte[]{0x01, 64, 0}, new byte[]{0x01, 90, 0})
                .show();

        // The rates 72, 64 and 90 sort to 64, 72 and 90, giving a minimum of 64, a median of 72
        // and a maximum of 90. The clock steps 200 ms every 10 ms, so a minute of looper time
        // passes in about three seconds.
        Biometrics reading = (Biometrics) read(5, 200).get(0);

        assertEquals(new BigDecimal(64), reading.getMinHeartRate());
        assertEquals(new BigDecimal(72), reading.getMedianHeartRate());
        assertEquals(new BigDecimal(90), reading.getMaxHeartRate());
    }

    @Test
    public void glucoseMeterReadingFetchesTheStoredRecordsWithTheirContext() {
        // flags (concentration in kg/L, context follows), sequence number, 2026-12-01 08:30:00, SFLOAT 105e-5 / 143e-5, type and location;
        // m2 also with its sensor status (flag 0x08): higher than the device can process
        byte[] m1 = {0x12, 1, 0, (byte) 0xEA, 0x07, 12, 1, 8, 30, 0, 105, (byte) 0xB0, 0x11};
        // The glucose SFLOAT bytes 143 and 0xB0 form 0xB08F: the exponent nibble 0xB is -5 and the
        // mantissa is 143, so the value is 143e-5 kg/L, which is 143 mg/dL because 1 mg/dL equals
        // 1e-5 kg/L.
        byte[] m2 = {0x1A, 2, 0, (byte) 0xEA, 0x07, 12, 1, 12, 30, 0, (byte) 143, (byte) 0xB0, 0x11, 0x20, 0x00};
        // context flags (meal present), sequence number, before / after the meal
        byte[] c1 = {0x02, 1, 0, 1};
        byte[] c2 = {0x02, 2, 0, 2};
        // RACP response code: request "report stored records" succeeded
        byte[] done = {0x06, 0x00, 0x01, 0x01};
        // The first RACP write is answered with the last record, its context and a success
        // response. The second is answered with records 1 and 2, each followed by its context,
        // then success, so record 2 arrives in both replies.
        BleDevice meter = new BleDevice("00:11:22:33:44:06", "Meter 1")
                .advertise("1808")
                .characteristic("180A", "2A25", BleDevice.READ)
                .characteristic("1808", "2A18", BleDevice.NOTIFY)
                .characteristic("1808", "2A34", BleDevice.NOTIFY)
                .characteristic("1808", "2A52", BleDevice.WRITE | BleDevice.INDICATE)
                .readValues("2A25", "SN42".getBytes())
                .onWrite("2A52", new String[]{"2A18", "2A34", "2A52"}, m2, c2, done)
                .onWrite("2A52", new String[]{"2A18", "2A34", "2A18", "2A34", "2A52"}, m1, c1, m2, c2, done)
                .show();

        List<Record> records = read(6);

        // the last record, then the records from sequence number 1 on
        assertEquals(Arrays.asList("[1, 6]", "[1, 3, 1, 1, 0]"), Arrays.asList(Arrays.toString(meter.written("2A52").get(0)), Arrays.toString(meter.written("2A52").get(1))));
        // Two records although record 2 arrived twice, so the answer to the last-record request is
        // not added to the result next to the full set.
        assertEquals(2, records.size());
        Diabetes first = (Diabetes) records.get(0);
        Diabetes second = (Diabetes) records.get(1);
        assertEquals(105, first.getBloodGlucose().intValue());
        // The context's meal byte 1 gives BEFORE for the first record, and byte 2 gives AFTER for
        // the second.
        assertEquals(Diabetes.MealRelationship.BEFORE, first.getMealRelationship());
        assertEquals(143, second.getBloodGlucose().intValue());
        assertEquals(Diabetes.MealRelationship.AFTER, second.getMealRelationship());
        assertEquals(Diabetes.OutOfRange.HIGH, second.getOutOfRange());
    }

    @Test
    public void weightScaleReading() {
        // The weight bytes 0x02C1 are 705 tenths of a kilogram, so 70.5 kg; the second reading's
        // 0x02C8 is 712, so 71.2 kg.
        BleDevice scale = new BleDevice("00:11:22:33:44:07", "Scale 1")
                .advertise("181D")
                .characteristic("181D", "2A9D", BleDevice.NOTIFY)
                // the controller's format: 0xCF header, weight in 0.1 kg big-endian at 4
                .onSubscribe("2A9D", new byte[]{(byte) 0xCF, 0, 0, 0, 0x02, (byte) 0xC1})
                .show();

        assertEquals(new BigDecimal("70.5"), ((Weight) read(7).get(0)).getWeight());

        scale.onSubscribe("2A9D", new byte[]{(byte) 0xCF, 0, 0, 0, 0x02, (byte) 0xC8});
        assertEquals(new BigDecimal("71.2"), ((Weight) read(7).get(0)).getWeight());
    }

    @Test
    public void operationInProgressCanBeCancelled() {
        BluetoothPeripheralController controller = new BluetoothPeripheralController();
        assertFalse(controller.operationInProgress());

        // no thermometer around: the controller keeps scanning
        assertTrue(controller.readFromPeripheral(BluetoothPeripheral.getPeripheralForID(1), listener));
        // With no thermometer showing, the scan keeps the operation open, so a second request on
        // the same controller is refused with false.
        assertTrue(controller.operationInProgress());
        assertFalse(controller.pairPeripheral(BluetoothPeripheral.getPeripheralForID(1), listener));

        controller.cancel();
        assertFalse(controller.operationInProgress());
        // Cancel reports Cancelled once, and the refused pairPeripheral call added no error.
        assertEquals(Arrays.asList(BluetoothPeripheralController.BluetoothError.Cancelled), errors);
    }

    @Test
    public void readingWithoutUserOrBluetoothEndsInItsError() {
        Session.getInstance().setUser(null);
        // The read still returns true without a user, and the failure reaches the listener as
        // NoUser instead.
        assertTrue(new BluetoothPeripheralController().readFromPeripheral(BluetoothPeripheral.getPeripheralForID(1), listener));
        Session.getInstance().setUser(new User("org", "user", "token"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertTrue(new BluetoothPeripheralController().readFromPeripheral(BluetoothPeripheral.getPeripheralForID(1), listener));

        // Errors arrive in call order, and the BluetoothTurnedOff error's message is the string
        // resource of the same name.
        assertEquals(Arrays.asList(BluetoothPeripheralController.BluetoothError.NoUser, BluetoothPeripheralController.BluetoothError.BluetoothTurnedOff), errors);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.BluetoothTurnedOff), errors.get(1).getMessage());

        // The static helper turns the shadow adapter back on, as the next line asserts.
        BluetoothPeripheralController.enableBluetooth();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}

package com.belnovel.mobile.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import standin.ble.BleDevice;

/**
 * Readings of the standard GATT profiles, from BluetoothPeripheralController as an app calls it,
 * with a stand-in peripheral.
 */
@RunWith(RobolectricTestRunner.class)
public class StandardProfileReadingTest {

    private final List<Record> received = new ArrayList<>();
    private final List<BluetoothPeripheralController.BluetoothError> errors = new ArrayList<>();
    private final BluetoothPeripheralControllerListener listener = new SimpleBluetoothPeripheralControllerListener() {
        @Override
        public boolean onSuccess(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, List<Record> records) {
            received.addAll(records);
            return true;
        }

        @Override
        public void onFail(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, BluetoothPeripheralController.BluetoothError error) {
            errors.add(error);
        }
    };

    @Before
    public void signInWithBluetoothOn() {
        BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication());
        Session.getInstance().setUser(new User("org", "user", "token"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // offline: submitted records stay in the Session's queue
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private List<Record> read(int peripheralID) {
        return read(peripheralID, 0);
    }

    /** Reads the peripheral, the main looper's clock moving clockStepMs every 10 ms. */
    private List<Record> read(int peripheralID, long clockStepMs) {
        int before = received.size();
        assertTrue(new BluetoothPeripheralController().readFromPeripheral(BluetoothPeripheral.getPeripheralForID(peripheralID), listener));
        assertTrue("no answer", BleDevice.await(() -> received.size() > before || !errors.isEmpty(), 10000, clockStepMs));
        assertEquals(new ArrayList<>(), errors);
        return received.subList(before, received.size());
    }

    @Test
    public void thermometerReading() {
        BleDevice thermometer = new BleDevice("00:11:22:33:44:01", "Thermo 1")
                .advertise("1809")
                .characteristic("1809", "2A1C", BleDevice.INDICATE)
                // flags (type present), FLOAT 366e-1 °C, type 2 (body)
                .onSubscribe("2A1C", new byte[]{0x04, 0x6E, 0x01, 0x00, (byte) 0xFF, 0x02})
                .show();

        assertEquals(new BigDecimal("36.6"), ((Biometrics) read(1).get(0)).getTemperature());

        thermometer.onSubscribe("2A1C", new byte[]{0x04, 0x7E, 0x01, 0x00, (byte) 0xFF, 0x02});
        assertEquals(new BigDecimal("38.2"), ((Biometrics) read(1).get(0)).getTemperature());
        assertEquals(2, Session.getInstance().getQueuedRecords().size());
    }

    @Test
    public void pulseOximeterReadingKeepsTheLastValidMeasurement() {
        String service = "46A970E0-0D5F-11E2-8B5E-0002A5D5C51B";
        String measurement = "0AAD7EA0-0D60-11E2-8B5E-0002A5D5C51B";
        new BleDevice("00:11:22:33:44:0D", "Nonin3230_502")
                .advertise(service)
                .characteristic(service, measurement, BleDevice.NOTIFY)
                // status: smart point and correct check; SpO2 at 7, pulse at 9
                .onSubscribe(measurement,
                        new byte[]{0x0A, 0x14, 0x3C, 0, 0, 0, 1, 97, 0, 72},
                        new byte[]{0x0A, 0x14, 0x3C, 0, 0, 0, 2, 98, 0, 75})
                .show();

        Biometrics reading = (Biometrics) read(13, 50).get(0);

        assertEquals(new BigDecimal(98), reading.getSpo2());
        assertEquals(new BigDecimal(75), reading.getRestingHeartrate());
    }
}

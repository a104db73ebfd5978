/*
 * Runs passive background reading end to end. A test hands PassiveBluetoothManager a listener and
 * a set of peripherals, which starts BluetoothService; the test builds that service from the start
 * intent, shows BleDevices and waits for the listener to receive records. The listener stores
 * records in received and every other callback in events, so a test can assert the order of scan
 * start, discovery and errors. Setup signs a user in, enables Bluetooth, grants the service's
 * permissions and goes offline so that submitted records can be counted in the Session queue.
 * Teardown clears the set and destroys the service.
 */
package com.belnovel.mobile.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Weight;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.ble.BleDevice;

/**
 * Passive background readings (B5): the app sets its peripherals and a listener, BluetoothService
 * reads a known peripheral when it shows up.
 */
@RunWith(RobolectricTestRunner.class)
public class PassiveReadingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Record> received = new ArrayList<>();
    /**
     * Holds callbacks in arrival order: the set passed to onBackgroundScanStart, each discovered
     * peripheral, each error and the string "stop"; only the first test checks it.
     */
    private final List<Object> events = new ArrayList<>();
    private final PassiveBluetoothManager.BluetoothListener listener = new PassiveBluetoothManager.BluetoothListener() {
        @Override
        public void onSuccess(BluetoothPeripheral peripheral, List<Record> records) {
            received.addAll(records);
        }

        @Override
        public void onFail(BluetoothPeripheral peripheral, BluetoothPeripheralController.BluetoothError error) {
            events.add(error);
        }

        @Override
        public void onBackgroundScanStart(Set<BluetoothPeripheral> peripherals) {
            events.add(peripherals);
        }

        @Override
        public void onBackgroundScanStop() {
            events.add("stop");
        }

        @Override
        public void onPeripheralDiscovered(BluetoothPeripheral peripheral) {
            events.add(peripheral);
        }
    };
    /**
     * Passed to the foreground read; that read's effect is checked through the Session queue, not
     * through this listener.
     */
    private final BluetoothPeripheralControllerListener foreground = new SimpleBluetoothPeripheralControllerListener();
    /**
     * Null until a test builds the service, so teardown destroys only a service that was created.
     */
    private ServiceController<BluetoothService> service;

    @Before
    public void signInWithBluetoothOn() {
        BelnovelMobile.getInstance().initialize(app);
        Session.getInstance().setUser(new User("org", "user", "token"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the app holds the permissions that BluetoothService checks
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION);
        // offline: submitted records stay in the Session's queue
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @After
    public void clearPassivePeripherals() {
        // Resets the passive set the test chose before the next test runs.
        PassiveBluetoothManager.getInstance().setPassivePeripherals(null);
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void knownPeripheralIsReadWhenItShowsUp() {
        BluetoothPeripheral thermometer = BluetoothPeripheral.getPeripheralForID(1);
        Set<BluetoothPeripheral> known = new HashSet<>(Arrays.asList(thermometer, BluetoothPeripheral.getPeripheralForID(3)));
        PassiveBluetoothManager.getInstance().setBluetoothListener(listener);
        PassiveBluetoothManager.getInstance().setPassivePeripherals(known);

        // Setting the set starts BluetoothService, but Robolectric only records the start intent,
        // so the test takes it here and builds the service from it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothService.class.getName(), started.getComponent().getClassName());
        // create then startCommand runs onCreate and onStartCommand with this intent, flags 0 and
        // start id 1.
        service = Robolectric.buildService(BluetoothService.class, started).create().startCommand(0, 1);

        // a blood pressure monitor, not in the set, shows up before the thermometer
        new BleDevice("00:11:22:33:55:04", "BPM").advertise("1810").show();
        // Shown after the monitor, which is not in the set; the events assertion below shows the
        // monitor caused no discovery or error callback.
        new BleDevice("00:11:22:33:55:01", "Thermo 1").advertise("1809")
                .characteristic("1809", "2A1C", BleDevice.INDICATE)
                // flags (type present), FLOAT 366e-1 °C, type 2 (body)
                .onSubscribe("2A1C", new byte[]{0x04, 0x6E, 0x01, 0x00, (byte) 0xFF, 0x02})
                .show();

        // Polls the records list for up to ten seconds; the reading arrives asynchronously through
        // the listener.
        assertTrue("no reading", BleDevice.await(() -> !received.isEmpty(), 10000));
        assertEquals(new BigDecimal("36.6"), ((Biometrics) received.get(0)).getTemperature());
        // Exactly two events: the scan start with the known set, then the thermometer's discovery.
        // There is no stop, no error and no event for the monitor.
        assertEquals(Arrays.asList(known, thermometer), events);
        // With no active network the record stays queued, so this count of 1 is the passive
        // reading itself.
        assertEquals(1, Session.getInstance().getQueuedRecords().size());

        // a foreground read stops the service; when it ends, the service starts again, the device held back
        assertTrue(new BluetoothPeripheralController().readFromPeripheral(thermometer, foreground));
        assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The second queued record is the foreground reading, so once it is there the foreground
        // read has ended.
        assertTrue("no foreground reading", BleDevice.await(() -> Session.getInstance().getQueuedRecords().size() == 2, 10000));
        // Each getNextStartedService call takes the next recorded start, so this checks that the
        // first restart carries one peripheral to delay and that the following start carries both
        // known peripherals.
        assertEquals(1, shadowOf(app).getNextStartedService().getParcelableArrayExtra(PassiveBluetoothManager.INTENT_KEY_PERIPHERALS_TO_DELAY).length);
        assertEquals(2, ((Set<?>) shadowOf(app).getNextStartedService().getSerializableExtra(PassiveBluetoothManager.INTENT_KEY_PERIPHERALS)).size());
    }

    @Test
    public void peripheralKnownOnlyByItsNameIsRead() {
        PassiveBluetoothManager.getInstance().setBluetoothListener(listener);
        // Peripherals 24 and 17 form the set. The scale shown below advertises no service UUID,
        // only manufacturer data under company id 0xCE73, so it has to be recognised from what
        // else it advertises.
        PassiveBluetoothManager.getInstance().setPassivePeripherals(new HashSet<>(Arrays.asList(
                BluetoothPeripheral.getPeripheralForID(24), BluetoothPeripheral.getPeripheralForID(17))));
        // Takes the start intent that setting the set produced, as in the first test, and runs the
        // service with it.
        service = Robolectric.buildService(BluetoothService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // an advertising scale, with no service in its advertisement: 804 x 0.1 kg
        new BleDevice("00:11:22:33:55:12", "QN-Scale")
                .manufacturerData(0xCE73, new byte[]{0, 0, 0, 0, 0, 0, 0x02, (byte) (0x08 ^ 0xEB), (byte) (0x04 ^ 0xEB)})
                .show();

        assertTrue("no reading", BleDevice.await(() -> !received.isEmpty(), 10000));
        // The scale defines no characteristics, so this weight can only come from its advertised
        // manufacturer data.
        assertEquals(new BigDecimal("80.4"), ((Weight) received.get(0)).getWeight());
    }
}

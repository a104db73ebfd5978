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
import com.belnovel.mobile.record.Record;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.ble.BleDevice;

/**
 * What the Bluetooth job tests share: a signed-in user, Bluetooth on, no network (submitted records
 * stay in the Session's queue), and pairing or reading from BluetoothPeripheralController as an app
 * calls it, with a listener that keeps each answer.
 */
abstract class BluetoothOperationTest {

    final List<List<Record>> received = new ArrayList<>();
    final List<BluetoothPeripheralController.BluetoothError> errors = new ArrayList<>();
    final BluetoothPeripheralControllerListener listener = new SimpleBluetoothPeripheralControllerListener() {
        @Override
        public boolean onSuccess(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, List<Record> records) {
            received.add(records);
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
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Pairs (pair true) or reads peripheral id, the main looper's clock moving clockStepMs every 10 ms. */
    List<Record> run(boolean pair, int id, long clockStepMs) {
        start(pair, id);
        return result(clockStepMs);
    }

    void start(boolean pair, int id) {
        BluetoothPeripheral peripheral = BluetoothPeripheral.getPeripheralForID(id);
        BluetoothPeripheralController controller = new BluetoothPeripheralController();
        assertTrue(pair ? controller.pairPeripheral(peripheral, listener) : controller.readFromPeripheral(peripheral, listener));
    }

    /** The records of the next answer; it must not be a failure. */
    List<Record> result(long clockStepMs) {
        assertTrue("no answer", BleDevice.await(() -> !received.isEmpty() || !errors.isEmpty(), 15000, clockStepMs));
        assertEquals(new ArrayList<>(), errors);
        return received.remove(0);
    }
}

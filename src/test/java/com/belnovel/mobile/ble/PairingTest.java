package com.belnovel.mobile.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.record.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.ble.BleDevice;

/**
 * Pairing through BluetoothPeripheralController with the default scanning controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleDevice.Bonding.class)
public class PairingTest {

    @Test
    public void pairingBondsWithAPeripheralThatRequiresIt() {
        BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication());
        Session.getInstance().setUser(new User("org", "user", "token"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleDevice meter = new BleDevice("00:11:22:33:44:06", "Meter 1")
                .advertise("1808")
                .characteristic("1808", "2A18", BleDevice.NOTIFY)
                .show();
        final List<List<Record>> paired = new ArrayList<>();
        BluetoothPeripheralControllerListener listener = new SimpleBluetoothPeripheralControllerListener() {
            @Override
            public boolean onSuccess(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, List<Record> records) {
                paired.add(records);
                return true;
            }
        };

        assertTrue(new BluetoothPeripheralController().pairPeripheral(BluetoothPeripheral.getPeripheralForID(6), listener));

        assertTrue(BleDevice.await(() -> !paired.isEmpty(), 10000));
        assertEquals(BluetoothDevice.BOND_BONDED, meter.getDevice().getBondState());
    }
}

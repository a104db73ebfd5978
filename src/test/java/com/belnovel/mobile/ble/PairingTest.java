/*
 * Pairs peripheral 6 through BluetoothPeripheralController with the default scanning controller,
 * then checks that the phone bonded with the meter and gave it the peripheral's PIN. The test
 * signs a user in, turns the shadow adapter on and shows a BleDevice advertising the glucose
 * service 1808. Its listener raises a PIN pairing request when the peripheral is discovered, as a
 * phone would. The config installs the BleDevice.Bonding shadow for the bonding that follows.
 */
package com.belnovel.mobile.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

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
    public void pairingBondsWithAPeripheralThatRequiresItAndAnswersItsPinRequest() {
        BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication());
        Session.getInstance().setUser(new User("org", "user", "token"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleDevice meter = new BleDevice("00:11:22:33:44:06", "Meter 1")
                .advertise("1808")
                .characteristic("1808", "2A18", BleDevice.NOTIFY)
                .show();
        // onSuccess appends the records here, and the wait below polls this list, so while it is
        // empty the pairing has not finished.
        final List<List<Record>> paired = new ArrayList<>();
        BluetoothPeripheralControllerListener listener = new SimpleBluetoothPeripheralControllerListener() {
            @Override
            public boolean onSuccess(BluetoothPeripheralController controller, BluetoothPeripheral peripheral, List<Record> records) {
                paired.add(records);
                return true;
            }

            // Posting to the main looper sends the broadcast after this callback returns, so the
            // controller meets the PIN request while its connection is starting rather than from
            // inside the discovery callback.
            @Override
            public void onPeripheralDiscovered(BluetoothPeripheralController controller, BluetoothPeripheral peripheral) {
                // the phone asks for the meter's PIN as the connection starts
                new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                        new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                                .putExtra(BluetoothDevice.EXTRA_DEVICE, meter.getDevice())
                                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN)));
            }
        };
        BluetoothPeripheral peripheral = BluetoothPeripheral.getPeripheralForID(6);
        // The PIN the controller should answer the request with; the last assertion compares the
        // device's PIN bytes to these six ASCII digits.
        peripheral.setPinString("123456");

        // True only says the pairing started; its outcome comes later through the listener.
        assertTrue(new BluetoothPeripheralController().pairPeripheral(peripheral, listener));

        assertTrue(BleDevice.await(() -> !paired.isEmpty(), 10000));
        // A bonded state together with the matching PIN bytes shows the request was answered with
        // the PIN from setPinString.
        assertEquals(BluetoothDevice.BOND_BONDED, meter.getDevice().getBondState());
        assertArrayEquals("123456".getBytes(), shadowOf(meter.getDevice()).getPin());
    }
}

/*
 * Saves and restores the set of passive peripherals in private shared preferences as a string set
 * of their numeric IDs. Reading turns each stored ID back into a peripheral through
 * BluetoothPeripheral, and writing replaces the whole stored set.
 */
package com.belnovel.mobile.ble;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovel.mobile.BelnovelMobile;

import java.util.HashSet;
import java.util.Set;

/**
 * Utility class for persistent storage of Bluetooth peripherals
 */
public class BLESharedPrefsManager {

    private static final String KEY_PASSIVE_PERIPHERALS = "passivePeripherals";

    //*****Shared Prefs
    private static final String PREFS_NAME = "belnovel.ble.pref";
    /**
     * A single lock serializes the two methods within the process, so a read never interleaves
     * with a write.
     */
    private static final Object lock = new Object();

    /**
     * Obtain a set with passive peripherals.
     *
     * @return set of passive peripherals.
     */
    public static Set<BluetoothPeripheral> getPassivePeripherals() {
        synchronized (lock) {
            SharedPreferences prefs = BelnovelMobile.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A missing key gives an empty set, so the method returns an empty result rather than
            // null.
            Set<String> passivePeripherals = prefs.getStringSet(KEY_PASSIVE_PERIPHERALS, new HashSet<String>());
            Set<BluetoothPeripheral> ret = new HashSet<>();
            for (String s : passivePeripherals) {
                try {
                    // Entries that are not numbers are skipped, and IDs that getPeripheralForID
                    // does not resolve (null) are dropped, so the result can be smaller than the
                    // stored set.
                    int i = Integer.parseInt(s);
                    BluetoothPeripheral peripheral = BluetoothPeripheral.getPeripheralForID(i);
                    if (peripheral != null) {
                        ret.add(peripheral);
                    }
                } catch (NumberFormatException e) {
                    // Skip entries that are not peripheral IDs
                }
            }
            return ret;
        }
    }

    /**
     * Store set with passive peripherals.
     *
     * @param bluetoothPeripherals set of blue tooth peripherals to be stored.
     */
    public static void setPassivePeripherals(Set<BluetoothPeripheral> bluetoothPeripherals) {
        synchronized (lock) {
            Set<String> passivePeripherals = new HashSet<>();
            if (bluetoothPeripherals != null) {
                for (BluetoothPeripheral b : bluetoothPeripherals) {
                    // Each ID is stored as its decimal string, and a null argument stores an empty
                    // set, which clears the list.
                    passivePeripherals.add("" + b.getPeripheralID());
                }
            }
            SharedPreferences prefs = BelnovelMobile.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(KEY_PASSIVE_PERIPHERALS, passivePeripherals);
            // commit writes synchronously, so the stored set is updated before the lock is
            // released.
            editor.commit();
        }
    }
}

/*
 * Checks the Bluetooth peripheral catalog available after BelnovelMobile.initialize: lookups by
 * connection type and ID, by type, and by ID all agree with one another and with the controller
 * factory's keys. The second test covers edge cases: a peripheral serialized and read back equals
 * the original, a peripheral parsed by Gson from JSON with only an ID reports the type "UNKNOWN",
 * and a connection type with no peripherals gives an empty list.
 */
package com.belnovel.mobile.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.PeripheralFactory;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashSet;

/**
 * The Bluetooth catalog (asset json/bluetooth.json) and its "BT" builder.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothCatalogTest {

    @Test
    public void initializedSdkListsBluetoothPeripheralsByConnectionTypeIdAndType() {
        BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication());

        // Looks up ID 13 under the "BT" connection type through the generic Peripheral lookup
        // rather than BluetoothPeripheral's own.
        Peripheral nonin = Peripheral.getPeripheralForConnectionTypeAndId("BT", 13);
        assertEquals("Nonin 3230", nonin.getName());
        assertSame(Peripheral.PeripheralType.PulseOximeter, nonin.getType());
        // The "BT" list from PeripheralFactory must hold as many entries as BluetoothPeripheral
        // reports as supported.
        assertEquals(BluetoothPeripheral.getSupportedPeripherals().size(), PeripheralFactory.getPeripherals("BT").size());
        for (Peripheral.PeripheralType type : Peripheral.PeripheralType.values()) {
            for (BluetoothPeripheral p : BluetoothPeripheral.getPeripheralsForType(type)) {
                // assertSame checks identity, so the by-type and by-ID lookups must hand out the
                // same shared instances, and each must sit under its own type.
                assertSame(p, BluetoothPeripheral.getPeripheralForID(p.getPeripheralID()));
                assertSame(type, p.getType());
            }
        }
        // Exactly two catalog entries are thermometers.
        assertEquals(2, BluetoothPeripheral.getPeripheralsForType(Peripheral.PeripheralType.Thermometer).size());
        // Every ID that the controller factory has a controller for must also have a catalog entry
        // with that same ID.
        for (int id : BluetoothControllerFactory.FACTORY_MAP.keySet()) {
            assertEquals(id, BluetoothPeripheral.getPeripheralForID(id).getPeripheralID());
        }
    }

    @Test
    public void peripheralsFromASerializedCopyOrWithoutATypeOrBuilderAreStillAnswered() throws Exception {
        BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication());
        BluetoothPeripheral nonin = BluetoothPeripheral.getPeripheralForID(13);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(nonin);
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // HashSet.contains uses hashCode and then equals, so the read-back copy, a distinct
        // object, must match the original on both.
        assertTrue(new HashSet<>(Collections.singleton(nonin)).contains(copy));
        // Gson fills only the ID here, so a missing type must still come back as "UNKNOWN" rather
        // than failing.
        assertEquals("UNKNOWN", new Gson().fromJson("{\"ID\": 99}", BluetoothPeripheral.class).getPeripheralType());
        // No peripherals are listed under "SHEALTH", and the answer is an empty list rather than
        // an error.
        assertTrue(PeripheralFactory.getPeripherals("SHEALTH").isEmpty());
    }
}

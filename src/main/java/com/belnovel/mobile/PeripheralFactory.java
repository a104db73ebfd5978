/*
 * Keeps a static registry from connection-type string to a PeripheralBuilder. Callers register
 * builders with addPeripheralBuilder, then either build one peripheral by ID or list the supported
 * ones for a type. Registration has to come first, since an unregistered type yields null from
 * getPeripheral and an empty list from getPeripherals.
 */
package com.belnovel.mobile;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the pluggable Factory for creating Peripherals
 */
public class PeripheralFactory {

    private static final Map<String, PeripheralBuilder> builders = new HashMap<String, PeripheralBuilder>();

    public static interface PeripheralBuilder<T extends Peripheral> {
        T buildPeripheral(int peripheralId);

        List<T> getSupportedPeripherals();
    }

    /**
     * Returns an empty list for a connection type that has no builder.
     */
    public static List<Peripheral> getPeripherals(String connectionType) {
        PeripheralBuilder builder = builders.get(connectionType);
        return builder == null ? Collections.<Peripheral>emptyList() : builder.getSupportedPeripherals();
    }

    /**
     * The builder receives the id as given; Peripheral.getPeripheralForConnectionTypeAndId filters
     * out non-positive ids before calling here.
     */
    public static Peripheral getPeripheral(String forConnectionType, int id) {
        Peripheral peripheral = null;
        if (forConnectionType != null && !forConnectionType.isEmpty() && builders.keySet().contains(forConnectionType)) {
            PeripheralBuilder builder = builders.get(forConnectionType);
            peripheral = builder.buildPeripheral(id);
        }

        return peripheral;
    }

    /**
     * Null or empty types are dropped silently, and registering the same type again replaces the
     * earlier builder.
     */
    public static void addPeripheralBuilder(String connectionType, PeripheralBuilder builder) {
        if (connectionType != null && !connectionType.isEmpty()) {
            builders.put(connectionType, builder);
        }

    }

}

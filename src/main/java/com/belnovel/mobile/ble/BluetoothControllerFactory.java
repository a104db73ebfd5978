package com.belnovel.mobile.ble;

import com.belnovel.mobile.Peripheral;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for instantiating the device-specific BluetoothController instances for scanning and reading
 */
class BluetoothControllerFactory {

    /**
     * Fallback for any peripheral ID without an entry in FACTORY_MAP. Its scanning controller is
     * generic, and its reading controller is chosen only by peripheral type.
     */
    static final BluetoothControllerFactory DEFAULT = new BluetoothControllerFactory();

    /**
     * Keyed by peripheral ID. It is filled once during class initialization and never changed
     * afterwards in this class. A repeated key would silently replace the earlier factory.
     */
    static final Map<Integer, BluetoothControllerFactory> FACTORY_MAP = new HashMap<>();

    static {
        // To support a new device ID, add a subclass below and register it here. IDs left out
        // still work through DEFAULT.
        FACTORY_MAP.put(2, new Peripheral2Factory());
        FACTORY_MAP.put(3, new Peripheral3Factory());
        FACTORY_MAP.put(13, new Peripheral13Factory());
        FACTORY_MAP.put(14, new Peripheral14Factory());
        FACTORY_MAP.put(15, new Peripheral15Factory()); //TrueMetrix Glucose Meter
        FACTORY_MAP.put(16, new Peripheral16Factory());
        FACTORY_MAP.put(17, new Peripheral17Factory());
        FACTORY_MAP.put(18, new Peripheral18Factory()); //ForaCare Thermometer
        FACTORY_MAP.put(19, new Peripheral19Factory()); //ForaCare Blood Pressure
        FACTORY_MAP.put(20, new Peripheral20Factory()); //ForaCare Glucose Meter
        FACTORY_MAP.put(21, new Peripheral21Factory()); //Welch Allyn Scale
        FACTORY_MAP.put(22, new Peripheral22Factory()); //Welch Allyn BP
        FACTORY_MAP.put(23, new Peripheral23Factory()); //Roche Meter
        FACTORY_MAP.put(24, new Peripheral24Factory()); //OMRON 9200T BP Meter
        FACTORY_MAP.put(25, new Peripheral25Factory()); //ChoiceMMed SPO2 Monitor
        FACTORY_MAP.put(26, new Peripheral26Factory()); //ChoiceMMed Scale
        FACTORY_MAP.put(27, new Peripheral27Factory()); //OMRON 290T BP Meter
    }

    /**
     * Get the BluetoothController used to scan for a certain peripheral
     * @param peripheral The peripheral to scan for
     * @return The BluetoothContoller used to find the peripheral
     */
    public static BluetoothController makeScanningController(Peripheral peripheral) {

        // The int ID is autoboxed for the lookup. A null peripheral throws before any fallback is
        // reached.
        BluetoothControllerFactory factory = FACTORY_MAP.get(peripheral.getPeripheralID());
        if (factory == null) {
            return DEFAULT.getScanningController();
        } else {
            return factory.getScanningController();
        }
    }

    /**
     * Helper method for getting specific controller based on peripheral ID
     *
     * @return Controller created by Factory for a specific peripheral ID
     */
    public static BluetoothController makeReadingController(Peripheral peripheral) {

        // The type is passed on, but most overrides ignore it. For a mapped ID the controller is
        // fixed by the ID, whatever type the peripheral reports.
        BluetoothControllerFactory factory = FACTORY_MAP.get(peripheral.getPeripheralID());
        if (factory == null) {
            return DEFAULT.getReadingController(peripheral.getType());
        } else {
            return factory.getReadingController(peripheral.getType());
        }
    }

    /**
     * Get the scanning controller override for this factory
     *
     * @return A new instance of the scanning controller used by this factory
     */
    protected BluetoothController getScanningController() {
        // Each call builds a new controller, so callers never share controller state.
        return new BluetoothScanningController();
    }

    /**
     *
     * @param type The type of reading controller to return for this factory
     * @return The controller for the given controller type
     */
    protected BluetoothController getReadingController(Peripheral.PeripheralType type) {

        final BluetoothController controller;
        // Switching on a null type throws NullPointerException. Types not listed fall to the
        // default branch.
        switch (type) {
            case Thermometer:
                controller = new RxThermometerReadingController();
                break;
            case BloodPressure:
                controller = new RxBloodPressureReadingController();
                break;
            case HeartRate:
                controller = new HeartRateReadingController();
                break;
            case GlucoseMeter:
                controller = new BLEGlucoseReadingController();
                break;
            case WeightScale:
                controller = new ScaleReadingController();
                break;
            case PulseOximeter:
                controller = new NoninReadingController();
                break;
            default:
                // Callers of makeReadingController for an unmapped ID with an unlisted type
                // receive null.
                controller = null;
        }

        return controller;
    }


    /**
     * Factory with a custom scanning controller for peripheral 2
     */
    static class Peripheral2Factory extends BluetoothControllerFactory {

        /**
         * @return An RxAD bluetooth scanning controller
         */
        @Override
        protected BluetoothController getScanningController() {
            // Peripheral 14 uses this same scanning controller class.
            return new RxADScanningController();
        }
    }

    /**
     * Factory with a custom reading controller for peripheral 3
     */
    static class Peripheral3Factory extends BluetoothControllerFactory {
        /**
         * @param type The type of reading controller to return for this factory
         * @return The controller for the given controller type
         */
        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            // Always returns this controller regardless of type, unlike DEFAULT, which would
            // switch on it.
            return new PyleRxBPReadingController();
        }
    }

    /**
     * Factory with a custom reading controller for peripheral 13
     */
    static class Peripheral13Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            // Same class DEFAULT gives for PulseOximeter, but here it is returned for every type
            // this ID reports.
            return new NoninReadingController();
        }
    }

    /**
     * Factory with custom scanning and reading controllers for peripheral 14
     */
    static class Peripheral14Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getScanningController() {
            return new RxADScanningController();
        }

        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            // Both controllers are overridden, so nothing for ID 14 depends on peripheral type.
            return new RxADScaleReadingController();
        }
    }

    /**
     * Factory and controller for TrueMetrix meter
     */
    static class Peripheral15Factory extends BluetoothControllerFactory {

        /**
         * @return Constructs a scanning controller specific to the TrueMetrix meters
         */
        @Override
        protected BluetoothController getScanningController() {
            return new TrueMetrixGlucoseScanningController();
        }

        /**
         * Return a generic reading controller
         */
        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            // Same class DEFAULT uses for GlucoseMeter. The override pins it to this ID even if
            // the reported type differs.
            return new BLEGlucoseReadingController();
        }
    }

    /**
     * Factory and reading controller for an advertising scale
     */
    static class Peripheral16Factory extends BluetoothControllerFactory {

        /**
         * Set up a ScaleAdvertisedReadingController to read and parse the data provided by the
         * peripheral. Provide advertisement data that matches the scale.
         */
        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            // Device-specific constants passed as-is into ScaleConfig. Peripheral 17 uses the same
            // controller class with a different set, so edit each ID's values separately.
            ScaleAdvertisedReadingController.ScaleConfig scaleConfig = new ScaleAdvertisedReadingController.ScaleConfig(0x3D98, 0x80, 0x00, 2, 4, 1);
            return new ScaleAdvertisedReadingController(scaleConfig);
        }
    }

    /**
     * Factory and reading controller for an advertising scale
     */
    static class Peripheral17Factory extends BluetoothControllerFactory {

        /**
         * Set up a ScaleAdvertisedReadingController to read and parse the data provided by the
         * peripheral. Provide advertisement data that matches the scale.
         */
        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            // Separate constant set from peripheral 16. Only this config distinguishes the two
            // factories.
            ScaleAdvertisedReadingController.ScaleConfig scaleConfig = new ScaleAdvertisedReadingController.ScaleConfig(0xCE73, 0xEB, 0x02, 0, 6, 0);
            return new ScaleAdvertisedReadingController(scaleConfig);
        }
    }

    /**
     * Factory and reading controller for ForaCare Thermometer
     */
    static class Peripheral18Factory extends BluetoothControllerFactory {

        /**
         * @return A connected reading controller for ForaCare thermometers
         */
        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new ThermometerForaCareReadingController();
        }
    }

    /**
     * Factory and reading controller for ForaCare Blood Pressure
     */
    static class Peripheral19Factory extends BluetoothControllerFactory {

        /**
         * @return A connected reading controller for ForaCare blood pressure monitors
         */
        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new ForaCareBPReadingController();
        }
    }

    /**
     * Factory and scanning controller for ForaCare Glucose Meter
     */
    static class Peripheral20Factory extends BluetoothControllerFactory {

        /**
         * @return Constructs a scanning controller specific to the ForaCare Glucose meters
         */
        @Override
        protected BluetoothController getScanningController() {
            return new ForaCareGlucoseScanningController();
        }

        /**
         * @param type Type of peripheral to look for
         * @return A connected reading controller for ForaCare glucose meters
         */
        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new ForaCareGlucoseReadingController();
        }
    }

    static class Peripheral21Factory extends BluetoothControllerFactory {

        /**
         * @return Constructs a scanning controller specific to the Welch Allyn Scale
         */
        @Override
        protected BluetoothController getScanningController() {
            // Peripheral 22 shares this scanning controller class. Only the reading controller
            // differs between the two.
            return new RxBleWelchAllynScanningController();
        }

        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new WelchAllynScaleReadingController();
        }
    }

    static class Peripheral22Factory extends BluetoothControllerFactory {

        /**
         * @return Constructs a scanning controller specific to the Welch Allyn BP
         */
        @Override
        protected BluetoothController getScanningController() {
            return new RxBleWelchAllynScanningController();
        }

        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new RxBleWelchAllynBPReadingController();
        }
    }

    static class Peripheral23Factory extends BluetoothControllerFactory {

        /**
         * @return Constructs a scanning controller specific to the Roche Meters
         */
        @Override
        protected BluetoothController getScanningController() {
            return new RocheAccuChekScanningController();
        }

        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new RocheAccuChekReadingController();
        }
    }

    static class Peripheral24Factory extends BluetoothControllerFactory {

        /**
         * @return Constructs a scanning controller specific to the OMRON BP Meters
         */
        @Override
        public BluetoothController getScanningController() {
            // Peripheral 27 uses this same scanning controller class.
            return new BLEOmronScanningController();
        }

        /**
         * @return A reading controller for OMRON 9200T BP meters
         */
        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new BLEOmron9200TReadingController();
        }
    }

    /**
     * Factory and reading controller for ChoiceMMed SPO2
     */
    static class Peripheral25Factory extends BluetoothControllerFactory {
        /**
         * @return reading controller for ChoiceMMed SPO2 devices
         */
        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new ChoiceMmedSPO2ReadingController();
        }
    }

    /**
     * Factory and reading controller for ChoiceMMed Scale
     */
    static class Peripheral26Factory extends BluetoothControllerFactory {
        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new ChoiceMMedScaleReadingController();
        }
    }

    static class Peripheral27Factory extends BluetoothControllerFactory {

        @Override
        protected BluetoothController getScanningController() {
            // Same scanning controller as peripheral 24. The two IDs differ only in their reading
            // controller.
            return new BLEOmronScanningController();
        }

        @Override
        protected BluetoothController getReadingController(Peripheral.PeripheralType type) {
            return new BleOmron290TReadingController();
        }
    }
}

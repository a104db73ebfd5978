package com.belnovel.mobile;

/**
 * Maps the different features available in the API and tells whether the application
 * has access to a particular feature.
 */

public class PackageAccess {

    /**
     * Grants every feature; the argument is not consulted.
     */
    public static boolean hasAccess(Feature feature) {
        return true;
    }

    /**
     * Always throws. The message uses the feature's short name, for example "bluetooth".
     */
    public static void throwAccessException(Feature feature) {
        throw new RuntimeException("You do not have access to " + feature.name + "!");
    }

    public static enum Feature {
        BLE("bluetooth"),
        OCR("ocr");

        public final String name;

        private Feature(String name) {
            this.name = name;
        }
    }

}

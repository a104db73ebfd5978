/*
 * Gates OCR features: hasAccess returns true for every feature, and throwAccessException throws a
 * RuntimeException naming the feature.
 */
package com.belnovel.mobile.ocr;

class PackageAccess {

    static boolean hasAccess(Feature feature) {
        return true;
    }

    static void throwAccessException(Feature feature) {
        throw new RuntimeException("You do not have access to " + feature.name + "!");
    }

    enum Feature {

        OCR("ocr");

        public final String name;

        Feature(String name) {
            this.name = name;
        }
    }
}

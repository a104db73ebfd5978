/*
 * Picks which OCR fragment subclass to build from the Android API level and the device's maker and
 * model string. Only API 21 and later get a camera2 fragment, and there a Galaxy S5 match gets its
 * own variant.
 */
package com.belnovel.mobile.ocr;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

class BelnovelOCRFragmentFactory {

    /**
     * Model substrings that count as a Galaxy S5; null until the first Samsung check fills it.
     */
    private static List<String> mModelsForS5 = null;
    private static final String SAMSUNG_MANUFACTURER_SNIP = "Samsung";

    /**
     * Fills the list only on the first call; later calls keep the existing list.
     */
    private static void populateS5Models() {
        if(mModelsForS5 == null) {
            mModelsForS5 = new ArrayList<String>();
            mModelsForS5.add("SM-G900");
            mModelsForS5.add("SM-9008");
            mModelsForS5.add("SCL23");
            mModelsForS5.add("SC-04F");
        }
    }

    private static boolean isSamsungGalaxyS5() {
        boolean ret = false;
        // Case-insensitive substring test, so a manufacturer of "samsung" or "SAMSUNG" both pass.
        if(Build.MANUFACTURER.toLowerCase().contains(SAMSUNG_MANUFACTURER_SNIP.toLowerCase())) {
            populateS5Models();
            for(int i = 0; i < mModelsForS5.size(); i++) {
                // Substring match, so a model such as "SM-G900F" matches the "SM-G900" entry.
                if(Build.MODEL.contains(mModelsForS5.get(i))) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Returns a new fragment on every call; nothing is cached.
     */
    public static BelnovelOCRFragment getInstance() {
        BelnovelOCRFragment ret;
        // Use new camera API for Lollipop+ (5.0+)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(isSamsungGalaxyS5()) {
                ret = new BelnovelOCRFragmentNewCameraFocusChallenged();
            } else {
                ret = new BelnovelOCRFragmentNewCamera();
            }
        } else {
            ret = new BelnovelOCRFragmentOldCamera();
        }
        return ret;
    }
}

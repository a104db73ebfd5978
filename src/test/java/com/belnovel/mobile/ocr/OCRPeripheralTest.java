/*
 * Checks the OCR peripheral catalog directly and through PeripheralFactory, initialising the SDK
 * before each test so the factory can serve that catalog under the "OCR" connection type. Lookups
 * by peripheral ID, by OCR type and by peripheral type are checked against fixed catalog entries,
 * and an unknown ID is expected to give null.
 */
package com.belnovel.mobile.ocr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.PeripheralFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OCRPeripheralTest {

    @Before
    public void setUp() {
        BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void catalogListsAndFindsPeripherals() {
        List<OCRPeripheral> all = OCRPeripheral.getSupportedPeripherals();
        assertEquals(5, all.size());

        OCRPeripheral glucose = OCRPeripheral.getPeripheralForID(2);
        assertEquals(Peripheral.PeripheralType.GlucoseMeter, glucose.getType());
        assertArrayEquals(new String[]{"bloodGlucose"}, glucose.getRecordMap());
        // OCR type 3 resolves to peripheral ID 4, so the OCR type number and the peripheral ID are
        // separate keys and must not be swapped.
        assertEquals(4, OCRPeripheral.getPeripheralForOCRPeripheralType(3).getPeripheralID());
        assertEquals(2, OCRPeripheral.getPeripheralsForType(Peripheral.PeripheralType.BloodPressure).size());
        assertNull(OCRPeripheral.getPeripheralForID(999));
    }

    @Test
    public void peripheralFactoryServesTheOCRCatalogOnceInitialized() {
        List<Peripheral> all = PeripheralFactory.getPeripherals("OCR");

        assertEquals(OCRPeripheral.getSupportedPeripherals(), all);
        assertEquals("Thermometer", Peripheral.getPeripheralForConnectionTypeAndId("OCR", 4).getPeripheralType());
    }
}

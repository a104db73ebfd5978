/*
 * Connects PeripheralFactory to the OCR catalog: builds a peripheral by catalog id, returning null
 * for unknown ids, and lists the supported peripherals.
 */
package com.belnovel.mobile.ocr;

import com.belnovel.mobile.Peripheral;
import com.belnovel.mobile.PeripheralFactory;

import java.util.List;

class OCRPeripheralBuilder implements PeripheralFactory.PeripheralBuilder {

    @Override
    public Peripheral buildPeripheral(int id) {
        return OCRPeripheral.getPeripheralForID(id);
    }

    @Override
    public List<? extends Peripheral> getSupportedPeripherals() {
        return OCRPeripheral.getSupportedPeripherals();
    }
}

package com.belnovel.mobile.ble;

/**
 * Pairing controller for Omron peripherals: BLEOmronController in SCAN mode, which writes the
 * current time and reports failures as pairing failures.
 */
class BLEOmronScanningController extends BLEOmronController {
    @Override
    protected ControllerMode operation() {
        return ControllerMode.SCAN;
    }
}

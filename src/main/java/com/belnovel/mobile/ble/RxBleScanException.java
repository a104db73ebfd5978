package com.belnovel.mobile.ble;

/**
 * A BLE scan that failed to start, with the scanner's error code.
 */
class RxBleScanException extends Exception {
    private final int errorCode;

    RxBleScanException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    int getErrorCode() {
        return errorCode;
    }
}

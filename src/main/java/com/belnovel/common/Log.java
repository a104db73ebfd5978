/*
 * Wraps android.util.Log behind a switch fixed at construction. Each method writes at its level
 * under the shared tag only when the instance was created with on set to true, and does nothing
 * otherwise.
 */
package com.belnovel.common;

/**
 * The SDK's logger: writes to android.util.Log under one tag while it is on.
 */
public class Log {
    private static final String TAG = "BelnovelMobile";

    private final boolean on;

    public Log(boolean on) {
        this.on = on;
    }

    public boolean on() {
        return on;
    }

    public void d(String message) {
        // String.valueOf turns a null message into the text "null".
        if (on) android.util.Log.d(TAG, String.valueOf(message));
    }

    public void d(byte[] bytes) {
        // Bytes are logged as spaced two-digit hex, so {1, -81} becomes "01 AF".
        if (on) android.util.Log.d(TAG, ByteUtil.bytesToHexString(bytes));
    }

    public void i(String message) {
        if (on) android.util.Log.i(TAG, String.valueOf(message));
    }

    public void w(String message) {
        if (on) android.util.Log.w(TAG, String.valueOf(message));
    }

    public void e(String message) {
        if (on) android.util.Log.e(TAG, String.valueOf(message));
    }

    public void e(Throwable throwable) {
        if (on) android.util.Log.e(TAG, String.valueOf(throwable), throwable);
    }

    public void e(String message, Throwable throwable) {
        if (on) android.util.Log.e(TAG, String.valueOf(message), throwable);
    }

    /**
     * Writes under the caller's tag instead of TAG.
     */
    public void e(String tag, String message) {
        if (on) android.util.Log.e(tag, String.valueOf(message));
    }
}

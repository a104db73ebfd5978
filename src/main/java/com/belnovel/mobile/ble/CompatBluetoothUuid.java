package com.belnovel.mobile.ble;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Bluetooth UUID helpers: 16-bit codes on the Bluetooth base UUID, and the UUIDs of advertising
 * data (little-endian, 2, 4 or 16 bytes).
 */
final class CompatBluetoothUuid {
    static final int UUID_BYTES_16_BIT = 2;
    static final int UUID_BYTES_32_BIT = 4;
    static final int UUID_BYTES_128_BIT = 16;

    private static final String BASE_UUID_SUFFIX = "-0000-1000-8000-00805F9B34FB";

    private CompatBluetoothUuid() {}

    /**
     * @param code a 16-bit code of 4 hex digits, e.g. "2902"
     * @return 0000XXXX-0000-1000-8000-00805F9B34FB
     */
    static ParcelUuid getParcelUUIDfrom16BitCode(String code) {
        return ParcelUuid.fromString("0000" + code + BASE_UUID_SUFFIX);
    }

    /**
     * Parses a UUID as it is carried in advertising data.
     */
    static ParcelUuid parseUuidFrom(byte[] uuidBytes) {
        if (uuidBytes == null) {
            throw new IllegalArgumentException("uuidBytes cannot be null");
        }
        ByteBuffer buffer = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
        switch (uuidBytes.length) {
            case UUID_BYTES_16_BIT:
                return getParcelUUIDfrom16BitCode(String.format("%04X", buffer.getShort() & 0xFFFF));
            case UUID_BYTES_32_BIT:
                return ParcelUuid.fromString(String.format("%08X", buffer.getInt()) + BASE_UUID_SUFFIX);
            case UUID_BYTES_128_BIT:
                long lsb = buffer.getLong();
                long msb = buffer.getLong();
                return new ParcelUuid(new UUID(msb, lsb));
            default:
                throw new IllegalArgumentException("uuidBytes length invalid - " + uuidBytes.length);
        }
    }
}

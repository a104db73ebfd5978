/*
 * Splits a raw BLE advertisement into its length-type-data structures and keeps three kinds:
 * service UUIDs of any width, the local name and manufacturer data. parseFromBytes walks the bytes
 * once and hands each UUID list to parseServiceUuids, which converts every slot through
 * CompatBluetoothUuid. Malformed or truncated input yields null rather than a partial record.
 */
package com.belnovel.mobile.ble;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The parts of a BLE advertisement (scan record) the controllers look at: local name, service
 * UUIDs and manufacturer specific data (keyed by the little-endian company id).
 */
final class CompatScanRecord {
    /**
     * AD type codes. Partial and complete UUID lists of one width are handled the same way below.
     */
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    private final List<ParcelUuid> serviceUuids;
    private final SparseArray<byte[]> manufacturerSpecificData;
    private final String deviceName;

    private CompatScanRecord(List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerSpecificData, String deviceName) {
        this.serviceUuids = serviceUuids;
        this.manufacturerSpecificData = manufacturerSpecificData;
        this.deviceName = deviceName;
    }

    /**
     * @return the advertised service UUIDs, or null if none are advertised
     */
    List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    String getDeviceName() {
        return deviceName;
    }

    /**
     * Parses the AD structures (length, type, data) of a scan record.
     *
     * @return the record, or null if the bytes cannot be parsed
     */
    static CompatScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int currentPos = 0;
        List<ParcelUuid> serviceUuids = new ArrayList<>();
        SparseArray<byte[]> manufacturerData = new SparseArray<>();
        String localName = null;
        try {
            while (currentPos < scanRecord.length) {
                // The length byte counts the type byte plus the data and is read unsigned. A zero
                // marks padding after the last structure and stops the walk.
                int length = scanRecord[currentPos++] & 0xFF;
                if (length == 0) {
                    break;
                }
                // For example, bytes 03 03 0F 18 give length 3, type 0x03 and two data bytes 0F
                // 18, which is the 16-bit UUID 0x180F.
                int dataLength = length - 1;
                int fieldType = scanRecord[currentPos++] & 0xFF;
                // A structure claiming more data than remains means the record is truncated, so
                // the whole parse fails instead of returning partial fields.
                if (currentPos + dataLength > scanRecord.length) {
                    return null;
                }
                byte[] data = Arrays.copyOfRange(scanRecord, currentPos, currentPos + dataLength);
                switch (fieldType) {
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                        parseServiceUuids(data, CompatBluetoothUuid.UUID_BYTES_16_BIT, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                        parseServiceUuids(data, CompatBluetoothUuid.UUID_BYTES_32_BIT, serviceUuids);
                        break;
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                    case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                        parseServiceUuids(data, CompatBluetoothUuid.UUID_BYTES_128_BIT, serviceUuids);
                        break;
                    case DATA_TYPE_LOCAL_NAME_SHORT:
                    case DATA_TYPE_LOCAL_NAME_COMPLETE:
                        // A later name structure overwrites an earlier one, so the last short or
                        // complete name seen wins.
                        localName = new String(data, StandardCharsets.UTF_8);
                        break;
                    case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                        if (dataLength >= 2) {
                            // The first two data bytes are the company ID, low byte first, so 4C
                            // 00 gives 0x004C. The rest is stored as that ID's payload, and a
                            // repeated ID keeps the later payload.
                            int manufacturerId = ((data[1] & 0xFF) << 8) + (data[0] & 0xFF);
                            manufacturerData.put(manufacturerId, Arrays.copyOfRange(data, 2, dataLength));
                        }
                        break;
                    default:
                        break;
                }
                currentPos += dataLength;
            }
            // An empty UUID list is returned as null to match getServiceUuids, while manufacturer
            // data stays an empty SparseArray.
            return new CompatScanRecord(serviceUuids.isEmpty() ? null : serviceUuids, manufacturerData, localName);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void parseServiceUuids(byte[] data, int uuidLength, List<ParcelUuid> serviceUuids) {
        // Steps through the data in slots of uuidLength and skips trailing bytes too few for a
        // full UUID, so five bytes of 16-bit UUIDs yield two.
        for (int i = 0; i + uuidLength <= data.length; i += uuidLength) {
            serviceUuids.add(CompatBluetoothUuid.parseUuidFrom(Arrays.copyOfRange(data, i, i + uuidLength)));
        }
    }
}

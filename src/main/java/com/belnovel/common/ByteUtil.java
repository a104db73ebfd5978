package com.belnovel.common;

public class ByteUtil {

    /**
     * "01 AF 3C" style; null gives an empty string.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(String.format("%02X", b));
            }
        }
        return sb.toString();
    }

    /**
     * Copies src into the start of dest, in place.
     */
    public static void setByteArray(byte[] dest, byte[] src) {
        System.arraycopy(src, 0, dest, 0, Math.min(src.length, dest.length));
    }

    /**
     * The byte read as unsigned, 0 to 255.
     */
    public static int byteToInt(byte b) {
        return b & 0xFF;
    }
}

package com.belnovel.mobile.ocr;

/**
 * Bytes the native engine wants written into the output image along one row, from the given
 * point. The native engine creates it and sets the fields by name.
 */
class OCRSteganographyInfo {
    int byteCount;
    int xCoordVsTopLeft;
    int yCoordVsTopLeft;
    byte[] bytes;
}

package com.belnovel.mobile.ocr;

/**
 * The OCR engine's geometry for one peripheral. The native engine creates it and sets the fields
 * by name.
 */
class OCRPeripheralParams {
    // size of the cropped image the engine reads
    int inputImageWidth;
    int inputImageHeight;

    float widthOfViewfinderVsScreen;
    float viewfinderAspectRatio;
    float widthOfViewfinderVsInputImage;
    float viewfinderTopEdgeAsPercentOfWindow;
    float flashBrightness;
}

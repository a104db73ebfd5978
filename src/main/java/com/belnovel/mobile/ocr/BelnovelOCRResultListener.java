package com.belnovel.mobile.ocr;

import android.graphics.Bitmap;

import com.belnovel.mobile.record.Record;

/**
 * Receives the OCR results. Both callbacks run on the fragment's callback thread, not the UI
 * thread.
 */
public interface BelnovelOCRResultListener {

    /**
     * Once per converged reading, with the record, the marked input image and the peripheral.
     */
    void didCompleteReading(Record record, Bitmap image, OCRPeripheral peripheral);

    /**
     * For every processed frame, including the one that converges.
     */
    void didProcessResult(VitalSnapResult result);
}

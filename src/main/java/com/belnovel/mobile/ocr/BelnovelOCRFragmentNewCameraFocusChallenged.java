/*
 * Customises the Camera2 OCR fragment in two ways: it meters and focuses over a rectangle spanning
 * the full active array, and it replaces the capture-request list the parent builds. After the
 * parent's setup, it optionally applies exposure compensation for peripheral IDs 3 and 16. It then
 * snapshots the shared builder twice: once with an auto-focus start trigger and once with an idle
 * trigger. The list it leaves holds one start request followed by FRAMES_BETWEEN_FOCUS_TRIGGERS
 * idle requests.
 */
package com.belnovel.mobile.ocr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Build;
import android.util.Log;
import android.util.Range;

import java.util.ArrayList;

/**
 * Camera2 variant for the Samsung Galaxy S5 models BelnovelOCRFragmentFactory lists. It focuses in
 * auto mode on the whole sensor, with a focus trigger that repeats every 45 frames.
 */
@SuppressLint("ValidFragment")
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BelnovelOCRFragmentNewCameraFocusChallenged extends BelnovelOCRFragmentNewCamera {
    private static final String LOG_TAG = "BelnovelOCRFragmentFocus";

    // number of idle frames queued after each focus trigger
    private static final int FRAMES_BETWEEN_FOCUS_TRIGGERS = 44;

    /**
     * Coordinates are relative to the active array, so origin (0,0) plus its width and height
     * covers all of it; for a 4000x3000 array this yields (0, 0, 4000, 3000) at maximum weight.
     */
    @Override
    protected MeteringRectangle generateAreaOfInterest(Rect cameraActiveArraySize) {
        //this resolves to the whole sensor array
        return new MeteringRectangle(0, 0, cameraActiveArraySize.width(), cameraActiveArraySize.height(), MeteringRectangle.METERING_WEIGHT_MAX);
    }

    @Override
    protected void generateCaptureRequests() {
        // The parent runs first; mCaptureRequestList is reassigned further down, so whatever list
        // the parent built is discarded.
        super.generateCaptureRequests();

        // update camera metadata with exposure properties
        try {
            // If getCameraCharacteristics throws CameraAccessException, it is only printed, and
            // the focus requests below are still built without exposure compensation.
            CameraManager manager = (CameraManager) getActivity().getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(mCameraId);

            //exposure compensation for peripherals 3 and 16, if supported
            if (mPeripheral.getPeripheralID() == 3 || mPeripheral.getPeripheralID() == 16) {
                Range<Integer> aeCompRange = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                // A null range or [0, 0] means the device cannot shift exposure, so the builder is
                // left unchanged.
                if (aeCompRange == null || (aeCompRange.getLower() == 0 && aeCompRange.getUpper() == 0)) {
                    Log.d(LOG_TAG, "Exposure compensation unsupported!");
                } else {
                    Log.d(LOG_TAG, "Available exposure compensation range: [" + aeCompRange.getLower() + ", " + aeCompRange.getUpper() + "]");
                    // Caps compensation at 2 steps: a range of [-12, 12] gives 2, and [-1, 1]
                    // gives 1.
                    int chosenAECompensation = Math.min(aeCompRange.getUpper(), 2);
                    builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, chosenAECompensation);
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // build() snapshots the builder's current settings, so this request keeps TRIGGER_START
        // even after the trigger is switched to IDLE below; any exposure value set above is
        // carried into both requests.
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        CaptureRequest focusStartRequest = builder.build();

        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);

        CaptureRequest focusIdleRequest = builder.build();

        // The resulting list has 1 start request plus 44 idle requests, 45 entries in total.
        mCaptureRequestList = new ArrayList<>();
        mCaptureRequestList.add(focusStartRequest);
        for (int i = 0; i < FRAMES_BETWEEN_FOCUS_TRIGGERS; i++) {
            mCaptureRequestList.add(focusIdleRequest);
        }
    }
}

/*
 * Runs OCR on the legacy android.hardware.Camera API, previewing into mTextureView. openCamera
 * first calls setUpCameraOutputs, which briefly opens the back camera to choose a preview size
 * close to the screen's aspect ratio and then releases it. openCamera then reopens the camera,
 * applies focus, torch and metering settings, and starts the preview. On each foreground surface
 * update, the one-permit semaphore is tried without blocking. If it is acquired, the frame is
 * copied into mBitmapFromView and loadBitmap runs on the OCR pool, where it crops the frame using
 * the parameters from doOtherSizingMath, calls read(), and returns the permit. As a result at most
 * one frame is in flight, and frames arriving meanwhile are dropped.
 */
package com.belnovel.mobile.ocr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

@TargetApi(Build.VERSION_CODES.KITKAT)
@SuppressLint({"ValidFragment", "Deprecation"})
public class BelnovelOCRFragmentOldCamera extends BelnovelOCRFragment {
    private static final String LOG_TAG = "BelnovelOCRFragmentOld";

    // Fixed 90-degree rotation passed to setDisplayOrientation; it is not derived from the
    // camera's reported orientation.
    private static final int ORIENTATION_DEGREES_PORTRAIT_CAMERA_AT_TOP = 90;
    // Supported preview sizes shorter than 480 pixels are never chosen.
    private static final int MIN_LANDSCAPE_PREVIEW_HEIGHT = 480;

    // Camera.Area coordinates span -1000..1000 on each axis, so the rectangle (0, -1000, 1000,
    // 1000) covers the right half of the camera frame at full height.
    private static final int METERING_AREA_CENTER = (0);
    private static final int METERING_AREA_TOP_EDGE = (-1000);
    private static final int METERING_AREA_RIGHT_EDGE = (1000);
    private static final int METERING_AREA_BOTTOM_EDGE = (1000);
    private static final int METERING_WEIGHT = (500);

    // One permit allows only one captured frame to be cropped and read at a time.
    private static final int NUMBER_OF_CONCURRENT_BITMAPS_TO_PROCESS = 1;

    // One list, reused as both the metering and the focus areas.
    List<Camera.Area> mMeteringAreas = null;

    ////camera settings
    private Camera mCamera = null;
    // Overwritten by setUpCameraOutputs with the back-facing camera's index; stays 0 if no
    // back-facing camera is found.
    private int mCameraIndex = 0;

    ////bitmap handling
    private OCROutputImageParams mInverseCroppingParams = null;

    // Acquired in handleForegroundSurfaceUpdate and released either there on failure or in
    // loadBitmap's finally block.
    Semaphore mProcessBitmapMutex;

    // A single instance is reused for every submission to mOCRThreadPool.
    protected final Runnable loadBitmapRunnable = new Runnable() {
        @Override
        public void run() {
            loadBitmap();
        }
    };


    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        //we need to hide the background surface here

        AutoFitTextureView hideMe = (AutoFitTextureView) view.findViewById(R.id.background_texture);
        // The background texture view is detached from the hierarchy, not merely hidden, before
        // the parent's view setup runs.
        ViewGroup parent = (ViewGroup) hideMe.getParent();
        parent.removeView(hideMe);

        super.onViewCreated(view, savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected synchronized void openCamera(SurfaceTexture surface) {
        // Once a converged record exists, the camera is never reopened.
        if (mConvergedRecord != null) {
            Log.d(LOG_TAG, "NOT opening camera, because a converged record was found");
            return;
        }

        // The mCamera check prevents a second open; setUpCameraOutputs sets mCamera only
        // temporarily and nulls it again before returning.
        if (surface == null || !mTextureView.isAvailable() || mCamera != null) {
            Log.d(LOG_TAG, "not opening camera, because no surface or surface not available or already started");
            return;
        }

        Log.d(LOG_TAG, "openCamera");

        startBackgroundThreads();
        // Created only once, so its permit state survives a close and reopen.
        if (mProcessBitmapMutex == null)
            mProcessBitmapMutex = new Semaphore(NUMBER_OF_CONCURRENT_BITMAPS_TO_PROCESS);

        // Must run before Camera.open below: it opens and releases the same camera itself, and it
        // sets mPreviewWidth and mPreviewHeight, which are used a few lines later.
        setUpCameraOutputs();

        mCamera = Camera.open(mCameraIndex);
        mCamera.cancelAutoFocus();
        mCamera.setDisplayOrientation(ORIENTATION_DEGREES_PORTRAIT_CAMERA_AT_TOP);


        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
        // Continuous-video focus is used only when listed as supported; otherwise the device
        // default focus mode stays.
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

        if (needFlash()) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }

        // Areas are added to the same Parameters object so that one setParameters call applies
        // them along with the preview size, focus and flash.
        setMeteringAndFocusAreas(parameters);
        mCamera.setParameters(parameters);

        try {
            // An IOException is only printed; startPreview is still called.
            mCamera.setPreviewTexture(this.mTextureView.getSurfaceTexture());
        } catch (IOException e) {
            e.printStackTrace();
        }

        mCamera.startPreview();
    }

    @Override
    protected void closeCamera() {
        // Shares the instance lock with the synchronized openCamera, so a close cannot interleave
        // with an open; nulling mCamera lets a later openCamera pass its guard.
        synchronized(this) {
            if (mCamera != null) {
                mCamera.stopPreview();
                try {
                    mCamera.setPreviewTexture(null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mCamera.release();
                mCamera = null;
            }
        }
    }

    // Builds the crop parameters for loadBitmap, so it must run before frames are processed. In
    // portrait the preview ratio is width/height (1280x720 gives about 1.78), because the
    // 90-degree display rotation shows the long side vertically; landscape uses height/width.
    @Override
    protected void doOtherSizingMath() {
        Rect textureViewImageRect = new Rect();
        mTextureView.getGlobalVisibleRect(textureViewImageRect);

        // Divides the viewfinder's top offset by the visible height of the texture view; for
        // example, a top of 300 in a 1500-pixel-tall view gives 0.2.
        double actualViewFinderTopMarginPercent = (double)mViewfinderRectInScreenPixels.top / textureViewImageRect.height();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mInverseCroppingParams = new OCROutputImageParams(mPeripheralParams, ((double) mPreviewHeight) / mPreviewWidth, (double) mViewfinderRectInScreenPixels.width() / mTextureView.getWidth(), actualViewFinderTopMarginPercent);
        } else {
            mInverseCroppingParams = new OCROutputImageParams(mPeripheralParams, ((double) mPreviewWidth) / mPreviewHeight, (double) mViewfinderRectInScreenPixels.width() / mTextureView.getWidth(), actualViewFinderTopMarginPercent);
        }
    }

    @Override
    protected void setUpCameraOutputs() {
        Log.d(LOG_TAG, "INIT setUpCameraOutputs");

        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        // Each back-facing camera overwrites mCameraIndex, so the last one in index order is
        // chosen.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++)
        {
            Camera.getCameraInfo(i, camInfo);
            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                mCameraIndex = i;
        }

        Log.d(LOG_TAG, "Selected camera ID = " + mCameraIndex);

        // The camera is opened only to read its supported preview sizes, and it is released on
        // both exit paths below.
        mCamera = Camera.open(mCameraIndex);
        Camera.Parameters parameters = mCamera.getParameters();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();

        display.getRealSize(screenSize);

        // The ratio is normalised to at least 1: a 1080x1920 screen gives 0.5625, which is then
        // inverted to about 1.778.
        double screenRatio = (screenSize.x + 0.0) / (screenSize.y + 0.0);
        if (screenRatio < 1) {
            screenRatio = 1.0 / screenRatio;
        }

        double ratioTolerance = 0.05;
        // The tolerance is 5% of the screen ratio. At 1.778 this is about 0.089, so 1280x720
        // (ratio 1.778) passes and 640x480 (ratio 1.333) fails.
        final double maxScreenRatioDiff = ratioTolerance * screenRatio;
        Log.d(LOG_TAG, "real screen size " + screenSize.x + "w x " + screenSize.y + "h");
        Camera.Size bestSize = null;

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.height >= MIN_LANDSCAPE_PREVIEW_HEIGHT) {
                double sizeRatio = (size.width + 0.0) / (size.height + 0.0);
                double ratioDiff = Math.abs(sizeRatio - screenRatio);
                if (ratioDiff < maxScreenRatioDiff) {
                    // Among sizes that pass, the narrowest wins; with both 1920x1080 and 1280x720
                    // eligible, 1280x720 is chosen.
                    if (bestSize == null || size.width < bestSize.width) {
                        bestSize = size;
                    }
                }
            }
        }

        // The camera is released before throwing, so the exception leaves no camera held open, and
        // openCamera never reaches its own Camera.open.
        if (bestSize == null) {
            mCamera.release();
            mCamera = null;
            throw new RuntimeException("no available preview size that is similar to actual screen size");
        }

        Log.d(LOG_TAG, "best preview size " + bestSize.width + "w x " + bestSize.height + "h");

        mPreviewWidth = bestSize.width;
        mPreviewHeight = bestSize.height;

        // Height and width are passed swapped to match the rotated portrait display of the
        // preview.
        mTextureView.setAspectRatio(mPreviewHeight, mPreviewWidth);

        mCamera.release();
        mCamera = null;
    }

    @Override
    protected boolean bitmapSourceIsAvailable() {
        return mTextureView.isAvailable();
    }

    @Override
    protected void getBitmap() {
        // The first call allocates the bitmap at the capture size from mInverseCroppingParams;
        // later calls copy each frame into that same bitmap. doOtherSizingMath must therefore have
        // run first.
        if (mBitmapFromView == null) {
            mBitmapFromView = mTextureView.getBitmap(mInverseCroppingParams.outputWidthForImageCapture, mInverseCroppingParams.outputHeightForImageCapture);
        } else {
            mTextureView.getBitmap(mBitmapFromView);
        }
    }

    @Override
    protected void handleForegroundSurfaceUpdate(SurfaceTexture surfaceTexture) {
        // tryAcquire does not block, so frames arriving while one is being processed are skipped.
        // A successful submission hands the permit to loadBitmap; any exception here, including
        // from getBitmap or execute, releases it instead.
        if (mProcessBitmapMutex.tryAcquire()) {
            if (bitmapSourceIsAvailable()) {
                try {
                    getBitmap();
                    mOCRThreadPool.execute(loadBitmapRunnable);
                } catch (Exception e) {
                    mProcessBitmapMutex.release();
                    e.printStackTrace();
                }
            } else {
                mProcessBitmapMutex.release();
                Log.w(LOG_TAG, "handleForegroundSurfaceUpdate but not available - ignoring");
            }
        }
    }


    @Override
    protected void loadBitmap() {
        try {
            // The early returns still release the permit through the finally block.
            if (mBitmapFromView == null) {
                Log.w(LOG_TAG, "loadBitmap got null bitmap from preview");
                return;
            }

            if (mBitmapFromView.getWidth() == 0) {
                Log.w(LOG_TAG, "loadBitmap got zero size bitmap from preview");
                return;
            }

            if (mInverseCroppingParams == null) {
                throw new IllegalStateException("loadBitmap with uninitialized mInverseCroppingParams");
            }

            // Cuts a region of the peripheral's input size out of the captured frame, starting at
            // the computed left and top crop offsets.
            mPrimaryBitmap = Bitmap.createBitmap(
                    mBitmapFromView,
                    mInverseCroppingParams.leftCrop,
                    mInverseCroppingParams.topCrop,
                    mPeripheralParams.inputImageWidth,
                    mPeripheralParams.inputImageHeight);

            read();
        } finally {
            mProcessBitmapMutex.release();
        }
    }

    private void setMeteringAndFocusAreas(Camera.Parameters theParameters) {

        // The list is built only if the device supports at least one metering area or one focus
        // area.
        if( theParameters.getMaxNumMeteringAreas() > 0 || theParameters.getMaxNumFocusAreas() > 0  ) {
            mMeteringAreas = new ArrayList<>();
            Rect areaRect = new Rect(METERING_AREA_CENTER, METERING_AREA_TOP_EDGE, METERING_AREA_RIGHT_EDGE, METERING_AREA_BOTTOM_EDGE);
            mMeteringAreas.add( new Camera.Area( areaRect, METERING_WEIGHT ) );
            if (theParameters.getMaxNumMeteringAreas() > 0) // check that metering areas are supported
            {
                Log.d(LOG_TAG, "added area metering");
                theParameters.setMeteringAreas(mMeteringAreas);
            }

            if (theParameters.getMaxNumFocusAreas() > 0) // check that focus areas are supported
            {
                Log.d(LOG_TAG, "added area focus");
                theParameters.setFocusAreas(mMeteringAreas);
            }
        }
    }


}

/*
 * Streams camera2 preview frames into two texture views: a visible one and a background one whose
 * frames are cropped and fed to OCR. openCamera picks a back camera and preview size through
 * setUpCameraOutputs and chooseOptimalSize, then opens the device under a one-permit semaphore.
 * onOpened builds the preview session with one repeating request that targets both surfaces. Each
 * background frame update submits doOCRRunnable only when the pool has no active task; it grabs
 * the frame and crops it with the params from doOtherSizingMath, then calls read. closeCamera
 * takes the same permit, so a close waits for an open in progress to reach a callback.
 */
package com.belnovel.mobile.ocr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.belnovel.common.BitmapUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Needs API 21 for camera2; the factory only creates it when SDK_INT is at least LOLLIPOP.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@SuppressLint("ValidFragment")
public class BelnovelOCRFragmentNewCamera extends BelnovelOCRFragment {

    private static final String LOG_TAG = "BelnovelOCRFragmentNew";

    /**
     * Non-null from onOpened until closeCamera, onDisconnected or onError clears it; openCamera
     * treats null as not open.
     */
    protected CameraDevice mCameraDevice;

    /**
     * Set only in the session's onConfigured; closeCamera closes it before the device.
     */
    private CameraCaptureSession mCaptureSession;
    /**
     * Set by setUpCameraOutputs to the first non-front camera that has a stream configuration map;
     * later read by openCamera and generateCaptureRequests.
     */
    protected String mCameraId;
    protected AutoFitTextureView mTextureViewBackground;
    /**
     * Both surfaces are created in createCameraPreviewSession and released and nulled in
     * closeCamera.
     */
    protected Surface mSurface;
    protected Surface mBackgroundSurface;

    /**
     * Rebuilt by generateCaptureRequests; one entry leads to setRepeatingRequest in onConfigured,
     * more would use setRepeatingBurst.
     */
    protected List<CaptureRequest> mCaptureRequestList;

    // DEBUG
    private ImageView debugPreview;
    /**
     * Kept as a field and replaced with a fresh builder on each generateCaptureRequests call.
     */
    CaptureRequest.Builder builder;

    private final TextureView.SurfaceTextureListener mBackgroundSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        }
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            // Frames that arrive while an OCR task is running are skipped rather than queued, so
            // slow OCR does not build a backlog.
            if(mOCRThreadPool != null && mOCRThreadPool.getActiveCount() == 0) {
                mOCRThreadPool.submit(doOCRRunnable);
            }
        }
    };

    /**
     * Adds the background listener on top of whatever the superclass registers;
     * cancelTextureListeners removes it by setting null.
     */
    protected void setTextureListeners() {
        super.setTextureListeners();
        mTextureViewBackground.setSurfaceTextureListener(mBackgroundSurfaceTextureListener);
    }

    protected void cancelTextureListeners() {
        super.cancelTextureListeners();
        mTextureViewBackground.setSurfaceTextureListener(null);
    }

    /**
     * Null until doOtherSizingMath runs; loadBitmap skips frames while it is null, and
     * createCameraPreviewSession reads its output sizes.
     */
    private OCROutputImageParams mBackgroundCroppingParams = null;

    protected final Runnable doOCRRunnable = new Runnable() {
        @Override
        public void run() {
            if(bitmapSourceIsAvailable()) {
                // getBitmap must come first because loadBitmap works on the mBitmapFromView that
                // getBitmap stores.
                getBitmap();
                loadBitmap();
            } else {
                Log.w(LOG_TAG, "onSurfaceTextureUpdated but not available - ignoring");
            }
        }
    };

    @Override
    protected void writeDebugImages() {
        super.writeDebugImages();
        // Also saves the uncropped background frame, named with the same timestamp plus a
        // "-pre-crop" suffix.
        BitmapUtil.saveBitmapToStorage(mTextureViewBackground.getBitmap(), mTimeOfRecentBitmapCreation + "-pre-crop");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // DEBUG
        debugPreview = (ImageView)rootView.findViewById(R.id.debugPreview);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Assigned before super.onViewCreated, so any override the superclass reaches from there
        // finds the background view set.
        mTextureViewBackground = (AutoFitTextureView) view.findViewById(R.id.background_texture);
        super.onViewCreated(view, savedInstanceState);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Camera control code.
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    /**
     * Does nothing when a converged record exists, when the device is already open, or when either
     * texture view is not yet available. A later call can then retry.
     */
    @Override
    protected synchronized void openCamera(SurfaceTexture surfaceTexture) {

        Log.v("TEST", "OpenCamera called");

        if(mConvergedRecord != null) {
            Log.d(LOG_TAG, "NOT opening camera, because a converged record was found");
        } else if(mCameraDevice == null && mTextureView.isAvailable() && mTextureViewBackground.isAvailable()) {

            Log.d(LOG_TAG, "INIT openCamera size "+mTextureView.getWidth()+"x"+mTextureView.getHeight());

            // Must run before opening: it sets mCameraId and the preview size that
            // createCameraPreviewSession later uses for buffers.
            setUpCameraOutputs();

            CameraManager cameraManager = (CameraManager) getActivity().getApplicationContext().getSystemService(Context.CAMERA_SERVICE);

            try {
                // The permit taken here is released by onOpened, onDisconnected or onError, or
                // below when openCamera throws. If it is not free within 2500 ms, a
                // RuntimeException ends the call.
                if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    throw new RuntimeException("Time out waiting to lock camera opening.");
                }
                // A null handler delivers the state callbacks on the calling thread's looper.
                cameraManager.openCamera(mCameraId, mCameraDeviceStateCallback, null);
            } catch (CameraAccessException e) {
                // No state callback will fire after a failed open, so the permit is given back
                // here.
                mCameraOpenCloseLock.release();
                e.printStackTrace();
            } catch (SecurityException e) {
                mCameraOpenCloseLock.release();
                e.printStackTrace();
            } catch (InterruptedException e) {
                // tryAcquire was interrupted before it got the permit, so there is nothing to
                // release.
                throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
            }
        }
    }

    private final CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(@NonNull CameraDevice cameraDevice) {
            // The permit is released before session setup, so closeCamera is not blocked while the
            // session is built.
            mCameraOpenCloseLock.release();
            mCameraDevice = cameraDevice;
            createCameraPreviewSession();
        }

        @Override
        public void onClosed(@NonNull CameraDevice cameraDevice) {
            // Background threads are stopped only once the device reports it is fully closed.
            stopBackgroundThreads();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            mCameraOpenCloseLock.release();
            // The device is closed before the field is cleared, so openCamera can open a new one
            // later.
            cameraDevice.close();
            mCameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int errorCode) {
            mCameraOpenCloseLock.release();
            cameraDevice.close();
            mCameraDevice = null;
            Activity activity = getActivity();
            if (null != activity) {
                // Any device error ends the whole activity, not just the preview.
                activity.finish();
            }
        }

    };

    /**
     * Waits with no timeout until no open is in progress. It then closes the session before the
     * device, releases both surfaces, and releases the permit in finally.
     */
    protected void closeCamera() {
        try {
            mCameraOpenCloseLock.acquire();
            // The session is closed before its device, and the surfaces are released after both.
            if (null != mCaptureSession) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (null != mCameraDevice) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (null != mSurface) {
                mSurface.release();
                mSurface = null;
            }
            if (null != mBackgroundSurface) {
                mBackgroundSurface.release();
                mBackgroundSurface = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            mCameraOpenCloseLock.release();
        }
    }

    @Override
    protected void doOtherSizingMath() {
        // Compute a couple of params here that we need for crop box calculations
        Rect r = new Rect();
        mTextureView.getGlobalVisibleRect(r);
        // Viewfinder top as a fraction of the visible texture height, e.g. a top of 300 in a
        // 1500-pixel-high visible rect gives 0.2.
        double actualViewFinderTopMarginPercent = ((double)mViewfinderRectInScreenPixels.top)/r.height();

        // Landscape passes height/width and portrait passes width/height, e.g. a 1280x720 preview
        // gives 0.5625 or about 1.778. The viewfinder width ratio is the same in both, e.g. 900 /
        // 1080 ≈ 0.833.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mBackgroundCroppingParams = new OCROutputImageParams(mPeripheralParams,
                    (double)mPreviewHeight/mPreviewWidth, ((double)mViewfinderRectInScreenPixels.width())/mTextureView.getWidth(), actualViewFinderTopMarginPercent);
            Log.v("TEST", "PARAMS -- Landscape calc for actual view finder ratio: (" + mViewfinderRectInScreenPixels.width() + " / " + mTextureView.getWidth() + ")");
        } else  {
            mBackgroundCroppingParams = new OCROutputImageParams(mPeripheralParams,
                (double)mPreviewWidth/mPreviewHeight, ((double)mViewfinderRectInScreenPixels.width())/mTextureView.getWidth(), actualViewFinderTopMarginPercent);
            Log.v("TEST", "PARAMS -- Non-Landscape calc for actual view finder ratio: (" + mViewfinderRectInScreenPixels.width() + " / " + mTextureView.getWidth() + ")");
        }
    }

    /**
     * Stops at the first camera that is not front-facing and has a stream configuration map. If
     * none qualifies, mCameraId and the preview size keep their old values.
     */
    protected void setUpCameraOutputs() {

        Activity activity = getActivity();
        CameraManager manager = (CameraManager) activity.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);

        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                // Skip front facing cameras
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }

                // First, calculate the desiredWidth for the preview
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }

                // find largest size
                Size largest = Collections.max(
                        Arrays.asList(map.getOutputSizes(SurfaceTexture.class)),
                        new CompareSizesByArea());

                // Find the desiredWidth 'just big enough' to fill the display surface
                chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), largest);

                // Portrait swaps the preview dimensions so the view's ratio matches the rotated
                // preview.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mTextureView.setAspectRatio(mPreviewWidth, mPreviewHeight);
                } else {
                    mTextureView.setAspectRatio(mPreviewHeight, mPreviewWidth);
                }

                mCameraId = cameraId;
                return;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // Currently an NPE is thrown when the Camera2API is used but not supported on the
            // device this code runs.
            e.printStackTrace();
            // The toast is shown only on the NullPointerException path; a CameraAccessException is
            // just printed.
            Toast.makeText(getActivity().getApplicationContext(), "This device doesn't support Camera2 API.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean bitmapSourceIsAvailable() {
        return mTextureViewBackground.isAvailable();
    }

    @Override
    protected void getBitmap() {
        mBitmapFromView = mTextureViewBackground.getBitmap();
    }

    @Override
    protected void loadBitmap() {
        if (mBitmapFromView == null) {
            Log.w(LOG_TAG, "loadBitmap got null bitmap from preview");
        } else if (mBitmapFromView.getWidth() == 0) {
            Log.w(LOG_TAG, "loadBitmap got zero size bitmap from preview");
        } else if (mBackgroundCroppingParams == null) {
            Log.w(LOG_TAG, "loadBitmap with uninitialized cropping params");
        } else {
            // Crop the background frame down to the OCR input area
            mPrimaryBitmap = Bitmap.createBitmap(mBitmapFromView, mBackgroundCroppingParams.leftCrop,
                    mBackgroundCroppingParams.topCrop, mPeripheralParams.inputImageWidth,
                    mPeripheralParams.inputImageHeight);
            read();
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Layout / display sizing code.
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void chooseOptimalSize(Size[] choices, Size largest) {

        // The largest size's ratio filters candidates; other options must match it exactly in
        // integer math.
        final int w = largest.getWidth();
        final int h = largest.getHeight();

        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<Size>();

        int bigDim;

        // bigDim is the view's longer side, e.g. 1920 for a 1080x1920 view.
        if(mTextureView.getWidth() > mTextureView.getHeight()){
            bigDim = mTextureView.getWidth();
        } else {
            bigDim = mTextureView.getHeight();
        }


        for (Size option : choices) {
            // With largest 4000x3000, option 1920x1440 passes: 1920*3000/4000 = 1440 and 1920 >=
            // bigDim of 1920. Integer division truncates, so a size whose ratio differs slightly
            // is rejected.
            if (option.getHeight() == option.getWidth() * h / w && option.getWidth() >= bigDim) {
                bigEnough.add(option);
            }
        }

        // Pick the smallest of those, assuming we found any
        Size chosen;
        if (bigEnough.size() > 0) {
            // The smallest qualifying size by area is the one just big enough to cover the view.
            chosen = Collections.min(bigEnough, new CompareSizesByArea());
        } else {
            Log.w(LOG_TAG, "Couldn't find any suitable preview size");
            // With no match, the first size the camera lists is used.
            chosen = choices[0];
        }

        Log.d(LOG_TAG, "preview desiredWidth from chooseOptimalSize " + chosen.getWidth() + " desiredHeight " + chosen.getHeight());

        // Fixed preview size on API 22 and later
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d(LOG_TAG, "overriding preview size for Lollipop");
            chosen = new Size(PIXEL_WIDTH_PREFERRED, PIXEL_HEIGHT_PREFERRED);
        }

        mPreviewWidth = chosen.getWidth();
        mPreviewHeight = chosen.getHeight();

        Log.d(LOG_TAG, "using preview desiredWidth " + mPreviewWidth + "x" + mPreviewHeight);
    }

    // Helper function to calculate an area of interest for setting the camera's autofocus region,
    // and autometering region. This function translates from the screen pixels to camera pixels,
    // taking the camera sensor orientation into account.
    protected MeteringRectangle generateAreaOfInterest(Rect sensorInfoActiveArraySize) {
        // Returns null when the crop rectangle is not set yet. Callers then leave the regions
        // unset.
        MeteringRectangle areaOfInterest;
        if (mCropRectInScreenPixels == null) {
            // The crop rectangle hasn't been set yet. Use the default auto-focus and metering areas.
            Log.e(LOG_TAG, "null picture area of interest, using auto focus and metering areas");
            areaOfInterest = null;
        } else {
            // Used for the rotations where the screen vertical maps to the camera horizontal
            int screenHeightInCameraPixels = mPreviewWidth;
            Log.d(LOG_TAG, "Camera rotation: " + mRotation);

            // Convert the rectangle to camera pixels, and use the crop rectangle to build a metering
            // rectangle for auto focus and auto metering.
            Rect r = new Rect();

            // Example for 90: crop top 400 and bottom 800, preview width 1920, active width 4000
            // give left round(833.3) = 833 and right round(1666.7) = 1667, with the full height.
            // The 180 and 270 cases mirror the crop within the frame.
            switch (mRotation) {
                case 90:
                    r.left = (int) Math.round(((double) mCropRectInScreenPixels.top / screenHeightInCameraPixels) * sensorInfoActiveArraySize.width());  // convert vertical screen position to horizontal camera area
                    r.top = 0;                              // Use whole camera frame for vertical
                    r.right = (int) Math.round(((double) mCropRectInScreenPixels.bottom / screenHeightInCameraPixels) * sensorInfoActiveArraySize.width());  // convert vertical screen position to horizontal camera area
                    r.bottom = sensorInfoActiveArraySize.height();
                    break;
                case 180:
                    r.left = 0; // Use whole camera frame for horizontal
                    r.top = (int) Math.round((double) (mPreviewHeight - mCropRectInScreenPixels.bottom) / mPreviewHeight * sensorInfoActiveArraySize.height());
                    r.right = sensorInfoActiveArraySize.width();
                    r.bottom = (int) Math.round((double) (mPreviewHeight - mCropRectInScreenPixels.top) / mPreviewHeight * sensorInfoActiveArraySize.height());
                    break;
                case 270:
                    r.left = (int) Math.round((double) (screenHeightInCameraPixels - mCropRectInScreenPixels.bottom) / screenHeightInCameraPixels * sensorInfoActiveArraySize.width()); // convert vertical screen position to horizontal camera area
                    r.top = 0; //Use whole camera frame for vertical
                    r.right = (int) Math.round((double) (screenHeightInCameraPixels - mCropRectInScreenPixels.top) / screenHeightInCameraPixels * sensorInfoActiveArraySize.width()); // convert vertical screen position to horizontal camera area
                    r.bottom = sensorInfoActiveArraySize.height();
                    break;
                case 0:
                default:
                    r.left = 0; // Use whole camera frame for horizontal
                    r.top = (int) Math.round(((double) mCropRectInScreenPixels.top / mPreviewHeight) * sensorInfoActiveArraySize.height());
                    r.right = sensorInfoActiveArraySize.width();
                    r.bottom = (int) Math.round(((double) mCropRectInScreenPixels.bottom / mPreviewHeight) * sensorInfoActiveArraySize.height());
                    break;
            }
            Log.d(LOG_TAG, "L: " + r.left + " R: " + r.right + " T: " + r.top + " B: " + r.bottom);
            // Only negative values are clamped to zero; nothing is clamped to the active array's
            // upper bounds.
            r.left = Math.max(0, r.left);
            r.right = Math.max(0, r.right);
            r.top = Math.max(0, r.top);
            r.bottom = Math.max(0, r.bottom);
            // A single region at maximum weight, so it dominates focus and exposure decisions.
            areaOfInterest = new MeteringRectangle(r, MeteringRectangle.METERING_WEIGHT_MAX);
        }
        return areaOfInterest;
    }

    /**
     * Needs mCameraDevice, mCameraId and both surfaces set, so it is called from
     * createCameraPreviewSession after the surfaces exist.
     */
    protected void generateCaptureRequests() {

        try {
            builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(mSurface);
            builder.addTarget(mBackgroundSurface);

            Activity activity = getActivity();
            CameraManager manager = (CameraManager) activity.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics  = manager.getCameraCharacteristics(mCameraId);

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // Check if output is supported for the surface
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // This check only logs; an unsupported surface is still added as a target.
                if (map != null && map.isOutputSupportedFor(mSurface)) {
                    Log.d(LOG_TAG, "OUTPUTSUPPORT true");
                } else {
                    Log.d(LOG_TAG, "OUTPUTSUPPORT false");
                }
            }

            Integer characteristicValue;

            characteristicValue = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            // Sensor orientation, defaulting to 0; it drives the switch in generateAreaOfInterest
            // and the JPEG orientation below.
            mRotation = characteristicValue == null ? 0 : characteristicValue;
            Log.d(LOG_TAG, "Camera sensor orientation: " + mRotation);

            // determine how many auto exposure/metering regions this camera has available
            int numberOfAutoExposureAndMeteringRegions = 0;
            characteristicValue = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
            numberOfAutoExposureAndMeteringRegions = characteristicValue == null ? 0 : characteristicValue;
            Log.d(LOG_TAG, "max exposure regions = " + numberOfAutoExposureAndMeteringRegions);

            // determine how many auto focus regions this camera has available
            int numberOfAutoFocusRegions = 0;
            characteristicValue = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            numberOfAutoFocusRegions = characteristicValue == null ? 0 : characteristicValue;
            Log.d(LOG_TAG, "max focus regions = " + numberOfAutoFocusRegions);

            // The active array is read only when the camera supports focus or exposure regions.
            if (numberOfAutoExposureAndMeteringRegions > 0 || numberOfAutoFocusRegions > 0) {
                // This camera supports either auto focus or auto metering areas.
                // Compute the 'rectangle of interest'.
                Rect sensorInfoActiveArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                MeteringRectangle theMeterArea = generateAreaOfInterest(sensorInfoActiveArraySize);

                // A single region. It is null when the crop rectangle is not set yet, and the
                // camera's default areas are used then.
                MeteringRectangle[] areaList = new MeteringRectangle[1];
                areaList[0] = theMeterArea;

                // Each region key is set only when the camera supports it and a rectangle exists,
                // so the defaults apply otherwise.
                if (numberOfAutoFocusRegions > 0 && theMeterArea != null) {
                    builder.set(CaptureRequest.CONTROL_AF_REGIONS, areaList);
                }
                if (numberOfAutoExposureAndMeteringRegions > 0 && theMeterArea != null) {
                    builder.set(CaptureRequest.CONTROL_AE_REGIONS, areaList);
                }
            }

            Integer hwLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            Log.d(LOG_TAG, "Camera hardware level = " + hwLevel);

            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            // Torch mode keeps the flash lit for the whole repeating preview, not just one shot.
            if(needFlash()) {
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }
            builder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(mRotation));
            // Continuous-picture autofocus keeps refocusing across the repeating request.
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

            // Set up configure session / capture request for full frame picture capture
            final CaptureRequest continuousAutoFocusRequest = builder.build();

            // A new single-entry list each time, so onConfigured uses the setRepeatingRequest
            // path.
            mCaptureRequestList = new ArrayList<CaptureRequest>();

            mCaptureRequestList.add(continuousAutoFocusRequest);


        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new {@link CameraCaptureSession} for camera preview.
     */
    private void createCameraPreviewSession() {

        Log.d(LOG_TAG, "INIT createCameraPreviewSession");

        Log.d(LOG_TAG, "TEXTUREAVAIL about to get surface texture from texture view");
        // Both textures must be available, which openCamera checked before opening the device.
        SurfaceTexture texture = mTextureView.getSurfaceTexture();
        SurfaceTexture textureViewBackground = mTextureViewBackground.getSurfaceTexture();

        assert texture != null;

        Log.d(LOG_TAG, "setDefaultBufferSize " + mPreviewWidth + "x" + mPreviewHeight);
        // The visible buffer is sized to the chosen preview, so frames arrive at mPreviewWidth x
        // mPreviewHeight.
        texture.setDefaultBufferSize(mPreviewWidth, mPreviewHeight);

        // Set the background to crop the width
        mTextureViewBackground.setAspectRatio(mBackgroundCroppingParams.outputWidthForImageCapture, mBackgroundCroppingParams.outputHeightForImageCapture);
        ViewGroup.LayoutParams lp = mTextureViewBackground.getLayoutParams();
        lp.width = mBackgroundCroppingParams.outputWidthForImageCapture;
        lp.height = mBackgroundCroppingParams.outputHeightForImageCapture;

        assert textureViewBackground != null;
        // The background buffer is also sized to the preview; the view scales it to its own
        // dimensions.
        textureViewBackground.setDefaultBufferSize(mPreviewWidth, mPreviewHeight);

        // Define the surfaces
        mSurface = new Surface(texture);
        mBackgroundSurface = new Surface(textureViewBackground);

        generateCaptureRequests();

        // Create the capture session.
        try {
            Log.d(LOG_TAG, "INIT createCaptureSession");
            // The session's surface list matches the two request targets; a target outside the
            // session's outputs would be rejected.
            mCameraDevice.createCaptureSession(Arrays.asList(mSurface, mBackgroundSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {

                            // Make sure the camera hasn't been closed
                            if (null == mCameraDevice) {
                                return;
                            }

                            mCaptureSession = cameraCaptureSession;
                            try {
                                if(mCaptureRequestList.size() == 1) {
                                    Log.d(LOG_TAG, "INIT setRepeatingRequest");
                                    mCaptureSession.setRepeatingRequest(mCaptureRequestList.get(0), null, null);

                                } else {
                                    Log.d(LOG_TAG, "INIT setRepeatingBurst");
                                    mCaptureSession.setRepeatingBurst(mCaptureRequestList, null, null);
                                }

                            } catch (CameraAccessException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(
                                @NonNull CameraCaptureSession cameraCaptureSession) {
                            // A failed configuration is only logged, so no preview or OCR frames
                            // follow.
                            Log.e(LOG_TAG, "Configure failed");
                        }
                    }, null
            );
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            // Ignored
        }
    }

    /**
     * Compares two {@code Size}s based on their areas.
     */
    static class CompareSizesByArea implements Comparator<Size> {
        /**
         * Example: 4000x3000 against 1920x1080 gives 12,000,000 - 2,073,600, which is positive, so
         * the result is 1.
         */
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}

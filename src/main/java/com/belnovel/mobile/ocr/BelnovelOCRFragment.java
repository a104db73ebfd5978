/*
 * Runs a camera-driven OCR loop for one peripheral: it fits a viewfinder and a larger crop
 * rectangle over a TextureView, draws an overlay, and passes correctly sized bitmaps to the native
 * Module7Interface until a reading converges. Subclasses supply the camera plumbing; this class
 * drives the order: onStart sets up camera outputs, onResume creates the executors, opens the
 * camera and installs the texture listener, and the listener sizes the rects and overlay when the
 * surface appears. read() checks the bitmap size, runs the native OCR and, on convergence, stops
 * the camera, stores the Record and hands results to the listener on a single callback thread.
 * setPeripheral must run before the surface is ready, because the sizing math, needFlash and read
 * all depend on mPeripheralParams, and onPause tears down the threads and drops every held bitmap.
 */
package com.belnovel.mobile.ocr;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnovel.common.BitmapUtil;
import com.belnovel.mobile.record.Record;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

abstract class BelnovelOCRFragment extends Fragment {
    private static final String LOG_TAG = "BelnovelOCRFragment";

    private static final int OCR_PERIPHERAL_TYPE_OMRON_7_SERIES_BPM = 0;
    private static final int OCR_PERIPHERAL_TYPE_OMRON_10_SERIES_BPM = 4;

    /**
     * Maps a Surface rotation constant to degrees, using (90 - display angle) mod 360: ROTATION_0
     * gives 90, ROTATION_90 gives 0, ROTATION_180 gives -90, which is 270, and ROTATION_270 gives
     * -180, which is 180.
     */
    protected static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    // byte positions within an RGB pixel
    private static final int RED_BYTE = 0;
    private static final int GREEN_BYTE = 1;
    private static final int BLUE_BYTE = 2;
    private static final int BYTES_IN_RGB = 3;

    /**
     * Final, so every ThreadPoolExecutor built by startBackgroundThreads reuses this one unbounded
     * queue, and submissions are never refused for lack of capacity.
     */
    protected final BlockingQueue<Runnable> mOCRWorkQueue = new LinkedBlockingQueue<>();

    // flash brightness above which the flash is used
    protected final static float ANDROID_FLASH_THRESHOLD = 0.1f;

    // preferred camera resolution
    protected static final int PIXEL_WIDTH_PREFERRED = 1280;
    protected static final int PIXEL_HEIGHT_PREFERRED = 720;

    /**
     * Starts true. setDebugMode and setPeripheral copy it into the native module, and it also
     * keeps the overlay visible after stopOCR and enables the debug image dump.
     */
    protected boolean isDebug = true;

    protected AutoFitTextureView mTextureView;

    protected int mPreviewWidth;
    protected int mPreviewHeight;
    protected int mRotation = 0;
    /**
     * Both rects use pixels measured from the texture view's top-left corner, not from the screen,
     * and setViewfinderRectAndCropRect replaces them on each surface availability.
     */
    protected Rect mCropRectInScreenPixels = null;
    protected Rect mViewfinderRectInScreenPixels = null;
    protected FrameLayout mViewfinderContainer = null;
    protected ImageView mOverlayImageView = null;

    /**
     * Recreated by each startBackgroundThreads with one core and one maximum thread, so OCR work
     * runs one task at a time in queue order.
     */
    protected ThreadPoolExecutor mOCRThreadPool = null;
    /**
     * Single thread, so partial results and the final reading reach the listener in the order
     * read() submitted them.
     */
    protected ExecutorService mPartialResultCallbackExecutor = null;

    /**
     * Must be exactly inputImageWidth by inputImageHeight when read() runs. onPause sets it to
     * null.
     */
    protected Bitmap mPrimaryBitmap = null;
    protected Bitmap mDebugBitmap = null;

    protected OCRPeripheralParams mPeripheralParams = null;
    protected OCRPeripheral mPeripheral = null;
    /**
     * The fragment holds the listener weakly and never keeps it alive. Until setResultListener is
     * called, get() returns null and every callback is skipped.
     */
    protected WeakReference<BelnovelOCRResultListener> wResultListener
            = new WeakReference<BelnovelOCRResultListener>(null);

    /**
     * Milliseconds prefix shared by the pair of debug files written together.
     */
    long mTimeOfRecentBitmapCreation;

    /**
     * Construction defers to PackageAccess.throwAccessException whenever the OCR feature is not
     * granted.
     */
    public BelnovelOCRFragment() {
        if (!PackageAccess.hasAccess(PackageAccess.Feature.OCR))
            PackageAccess.throwAccessException(PackageAccess.Feature.OCR);
    }

    protected abstract void setUpCameraOutputs();

    protected abstract void openCamera(SurfaceTexture texture);

    protected abstract void closeCamera();

    protected abstract boolean bitmapSourceIsAvailable();

    protected abstract void getBitmap();

    protected abstract void loadBitmap();

    // no-op by default
    protected void doOtherSizingMath() {
    }

    /**
     * Strictly greater than 0.1: a flashBrightness of 0.1 gives false and 0.25 gives true. Calling
     * this before setPeripheral throws.
     */
    protected boolean needFlash() {
        if (mPeripheralParams == null)
            throw new IllegalStateException("need peripheral params before deciding on flash level");

        return mPeripheralParams.flashBrightness > ANDROID_FLASH_THRESHOLD;
    }

    /**
     * Keeps the Java flag and the native module's debug state in step.
     */
    final void setDebugMode(boolean theDebugMode) {
        isDebug = theDebugMode;
        if (isDebug)
            Module7Interface.setNativeModuleDebugModeOn();
        else
            Module7Interface.setNativeModuleDebugModeOff();
    }

    /**
     * A null units array selects the peripheral type's default parameters. Otherwise the units go
     * to the native module along with the type. The debug state is pushed again after the
     * parameters load, then the convergence timeout is disabled.
     */
    final void setPeripheral(OCRPeripheral thePeripheral, int[] units) {
        if (thePeripheral == null)
            throw new IllegalArgumentException("null OCR peripheral provided to Fragment");
        mPeripheral = thePeripheral;

        if (units == null)
            mPeripheralParams = Module7Interface.setDefaultParameters(mPeripheral.getOcrPeripheralType());
        else
            mPeripheralParams = Module7Interface.setParametersWithUnits(
                mPeripheral.getOcrPeripheralType(), units);

        if (isDebug)
            Module7Interface.setNativeModuleDebugModeOn();
        else
            Module7Interface.setNativeModuleDebugModeOff();

        Module7Interface.disableConvergenceTimeout();
    }

    final void setResultListener(BelnovelOCRResultListener listener) {
        wResultListener = new WeakReference<BelnovelOCRResultListener>(listener);
    }

    /**
     * Sizes both rects. Example: view 1080x1920, widthOfViewfinderVsScreen 0.8 gives a viewfinder
     * 864 wide, and aspect 2.0 gives 432 tall. widthOfViewfinderVsInputImage 0.9 gives a crop 960
     * wide, and a 640x480 input gives 720 tall. A top edge of 0.1 puts the viewfinder top at 192,
     * and the crop top at 192 - (720-432)/2 = 48. Since 48+720 stays under the 960 usable height
     * and 960 stays under 1080, nothing shrinks: viewfinder 108..972 by 192..624, crop 60..1020 by
     * 48..768.
     */
    protected void setViewfinderRectAndCropRect() {
        if (mTextureView == null)
            throw new IllegalStateException("must have texture view before calculating rects");

        // device coords
        Rect textureViewImageRect = new Rect();
        //noinspection ResourceType
        mTextureView.getGlobalVisibleRect(textureViewImageRect);

        double viewWidthPixels = (double) textureViewImageRect.width();
        double viewHeightPixels = (double) textureViewImageRect.height();

        // the crop rect has to fit into the upper half of the view
        double usableHeightPixels = viewHeightPixels / 2.0;

        // express viewfinder width as a %, concatenating options from peripheral params
        double actualViewfinderWidthPixels = viewWidthPixels * mPeripheralParams.widthOfViewfinderVsScreen;
        double actualViewfinderHeightPixels = actualViewfinderWidthPixels / mPeripheralParams.viewfinderAspectRatio;

        // set aside for screen padding
        double cropWidthPixels = actualViewfinderWidthPixels / mPeripheralParams.widthOfViewfinderVsInputImage;
        double cropHeightPixels = cropWidthPixels / (mPeripheralParams.inputImageWidth / (double) mPeripheralParams.inputImageHeight);

        // The viewfinder top is fixed here. The crop top is then raised so the viewfinder sits
        // vertically centred inside the crop.
        double cropRectTopYPixels = viewHeightPixels * mPeripheralParams.viewfinderTopEdgeAsPercentOfWindow;
        double viewFinderRectTopYPixels = cropRectTopYPixels;

        // the aspect ratio of the viewfinder might be narrower than our intended cropped image, so
        // adding more padding to the top as well then.
        double topPadding = (cropHeightPixels - actualViewfinderHeightPixels) / 2.0;
        // topPadding is negative when the viewfinder is taller than the crop, and then the crop
        // top moves below the viewfinder top.
        cropRectTopYPixels -= topPadding;

        // If the crop would start above the view, both tops move down by the same amount to keep
        // their offset. For example, a crop top of -30 pushes the viewfinder 30 pixels lower and
        // puts the crop top at 0.
        if (cropRectTopYPixels < 0) {
            viewFinderRectTopYPixels -= cropRectTopYPixels;
            cropRectTopYPixels = 0;
        }

        // make sure we haven't made the rect too tall or wide for the preview we have
        boolean cropHeightExcess = (cropRectTopYPixels + cropHeightPixels) > usableHeightPixels;
        // Example: with the crop top at 48, a usable height of 600 and a crop height of 720,
        // reduceBy is 552/720, about 0.767. All four sizes shrink together, so the aspect ratios
        // hold, while both top positions stay as they were.
        if (cropHeightExcess) {
            // the preview is too narrow to fit all we want in, so scale down the crop rect
            double reduceBy = (usableHeightPixels - cropRectTopYPixels) / cropHeightPixels;

            // apply % adjustment
            actualViewfinderWidthPixels *= reduceBy;
            actualViewfinderHeightPixels *= reduceBy;
            cropWidthPixels *= reduceBy;
            cropHeightPixels *= reduceBy;
        }

        // Runs after the height check, so it compares the possibly reduced crop width against the
        // full view width.
        boolean cropWidthExcess = cropWidthPixels > viewWidthPixels;
        if (cropWidthExcess) {
            // the preview is also too short, so scale everything else down
            double reduceBy = viewWidthPixels / cropWidthPixels;

            // apply % adjustment
            actualViewfinderWidthPixels *= reduceBy;
            actualViewfinderHeightPixels *= reduceBy;
            cropWidthPixels *= reduceBy;
            cropHeightPixels *= reduceBy;
        }

        mViewfinderRectInScreenPixels = new Rect();
        // Centred horizontally. The right edge mirrors the left edge so that rounding stays
        // symmetric.
        mViewfinderRectInScreenPixels.left = (int) Math.round((viewWidthPixels - actualViewfinderWidthPixels) / 2.0);
        mViewfinderRectInScreenPixels.right = (int) Math.round(viewWidthPixels - mViewfinderRectInScreenPixels.left);
        mViewfinderRectInScreenPixels.top = (int) Math.round(viewFinderRectTopYPixels);
        // Bottom is computed as top plus rounded height, so height() always equals the rounded
        // viewfinder height.
        mViewfinderRectInScreenPixels.bottom = mViewfinderRectInScreenPixels.top + (int) Math.round(actualViewfinderHeightPixels);

        int sidePadding = (int) Math.round((viewWidthPixels - cropWidthPixels) / 2.0);

        mCropRectInScreenPixels = new Rect();
        mCropRectInScreenPixels.left = sidePadding;
        mCropRectInScreenPixels.right = (int) Math.round(viewWidthPixels - sidePadding);
        mCropRectInScreenPixels.top = (int) Math.round(cropRectTopYPixels);
        mCropRectInScreenPixels.bottom = mCropRectInScreenPixels.top + (int) Math.round(cropHeightPixels);
    }

    /**
     * Executors exist before the camera opens. The texture listener is installed last, after the
     * camera has been handed the current surface texture, which may be null if the surface is not
     * ready yet.
     */
    private void startOCR() {
        mOverlayImageView.setVisibility(View.VISIBLE);
        startBackgroundThreads();
        openCamera(mTextureView.getSurfaceTexture());
        setTextureListeners();
    }

    /**
     * Drops the listener before closing the camera, so later frame updates no longer reach
     * handleForegroundSurfaceUpdate.
     */
    void stopOCR() {
        cancelTextureListeners();
        closeCamera();

        // hide the overlay
        if (!isDebug || mPrimaryBitmap == null)
            mOverlayImageView.post(new Runnable() {
                @Override
                public void run() {
                    mOverlayImageView.setVisibility(View.GONE);
                }
            });
    }

    /**
     * Clears the last reading, so getConvergedRecord returns null until the next convergence.
     */
    void restartOCR() {
        mConvergedRecord = null;
        startOCR();
    }

    /**
     * Writes the native module's bytes into the bitmap in place, three bytes per pixel as red,
     * green and blue. The pixels run rightward along one row from the given top-left offset.
     */
    protected void addSteganographyToBitmap(Bitmap theBitmap) {
        final OCRSteganographyInfo stego = Module7Interface.getSteganographyBytes();

        for (int k = 0; k < stego.byteCount; k++) {
            // x advances once every three bytes and y never changes. For example, bytes 0 to 2
            // fill pixel x0, and byte 4 lands in the green channel of pixel x0+1.
            int xCoord = stego.xCoordVsTopLeft + k / BYTES_IN_RGB;
            int yCoord = stego.yCoordVsTopLeft;

            int thePixel = theBitmap.getPixel(xCoord, yCoord);

            // color bytes are signed, so move negative values up
            int theByte = stego.bytes[k];
            // Java bytes are signed, so -5 becomes 251 and fits the 0..255 channel range.
            if (theByte < 0) theByte += 256;

            int theColor = 0;
            switch (k % BYTES_IN_RGB) {
                case RED_BYTE:
                    // Color.alpha(0xFFFFFFFF) is 255, so each written pixel becomes fully opaque.
                    // Only the chosen channel changes, and the other two are copied from the
                    // existing pixel.
                    theColor = Color.argb(Color.alpha(0xFFFFFFFF), theByte, Color.green(thePixel), Color.blue(thePixel));
                    break;
                case GREEN_BYTE:
                    theColor = Color.argb(Color.alpha(0xFFFFFFFF), Color.red(thePixel), theByte, Color.blue(thePixel));
                    break;
                case BLUE_BYTE:
                    theColor = Color.argb(Color.alpha(0xFFFFFFFF), Color.red(thePixel), Color.green(thePixel), theByte);
                    break;
            }
            theBitmap.setPixel(xCoord, yCoord, theColor);
        }
    }

    @SuppressWarnings("unused")
    protected static class OCROutputImageParams {
        // input image size from OCR params
        final int imageWidthFromOCRParams;
        final int imageHeightFromOCRParams;

        // viewFinder params
        final double viewFinderWidth;
        final double viewFinderHeight;
        final double sidePadding;
        final double topPadding;
        final double viewFinderRatio;

        // size of the captured image before cropping
        final int outputWidthForImageCapture;
        final int outputHeightForImageCapture;

        final double viewFinderTopOffset;

        // for bitmap creation, crop bounds within the captured image
        final int leftCrop;
        final int rightCrop;
        final int topCrop;
        final int bottomCrop;

        /**
         * Example: input 640x480, widthOfViewfinderVsInputImage 0.9 gives a viewfinder 576 wide,
         * and aspect 2 gives 288 tall. Side padding is 32 and top padding is 96. With an actual
         * ratio equal to widthOfViewfinderVsScreen 0.8, viewFinderRatio is 1, so the capture is
         * max(720, 640) = 720 wide and max(720*0.5625, 480) = 480 tall. A 0.1 top margin gives an
         * offset of 48. The crop then spans 40..680 by 0..480, exactly 640x480.
         */
        OCROutputImageParams(OCRPeripheralParams ocrParams, double cameraAspectRatio, double actualViewfinderRatio, double actualViewFinderTopMarginPercent) {
            imageWidthFromOCRParams = ocrParams.inputImageWidth;
            imageHeightFromOCRParams = ocrParams.inputImageHeight;

            viewFinderWidth = imageWidthFromOCRParams * ocrParams.widthOfViewfinderVsInputImage;
            viewFinderHeight = viewFinderWidth / ocrParams.viewfinderAspectRatio;

            sidePadding = (imageWidthFromOCRParams - viewFinderWidth) / 2.0;
            topPadding = (imageHeightFromOCRParams - viewFinderHeight) / 2.0;
            viewFinderRatio = actualViewfinderRatio / ocrParams.widthOfViewfinderVsScreen;

            // the capture is at least as large as the OCR input image
            outputWidthForImageCapture = (int) Math.round(
                    Math.max(viewFinderWidth / ocrParams.widthOfViewfinderVsScreen,
                            imageWidthFromOCRParams) / viewFinderRatio);

            outputHeightForImageCapture = (int) Math.round(
                    Math.max(outputWidthForImageCapture * cameraAspectRatio,
                            imageHeightFromOCRParams));

            viewFinderTopOffset = outputHeightForImageCapture * actualViewFinderTopMarginPercent;

            // correct for differences in final vs original sizes
            // math note - it's: max(negative, 0)
            // which is functionally: if negative < 0 return 0
            leftCrop = (int) Math.round(Math.max(((outputWidthForImageCapture - viewFinderWidth) / 2.0) - sidePadding, 0));
            // Right and bottom are clamped to the capture size, so the crop comes out smaller than
            // the input image whenever the capture is too small to hold it.
            rightCrop = Math.min(leftCrop + imageWidthFromOCRParams, outputWidthForImageCapture);
            topCrop = (int) Math.round(Math.max(viewFinderTopOffset - topPadding, 0));
            bottomCrop = Math.min(topCrop + imageHeightFromOCRParams, outputHeightForImageCapture);
        }
    }

    protected final TextureView.SurfaceTextureListener mSurfaceTextureListener
            = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture,
                                              int width, int height) {
            Log.i(LOG_TAG, "INIT onSurfaceTextureAvailable");
            // Order matters: addViewfinder reads mViewfinderRectInScreenPixels, so the rects must
            // be computed before the overlay and viewfinder are placed.
            setViewfinderRectAndCropRect();
            doOtherSizingMath();
            addViewfinder();

            openCamera(texture);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture,
                                                int width, int height) {
            Log.i(LOG_TAG, "INIT onSurfaceTextureSizeChanged");
            // clear bitmap from view in case previous surface is now slightly different size
            mBitmapFromView = null;
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets the TextureView release the SurfaceTexture itself once it is
            // destroyed.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            // Called for every preview frame. Subclasses override the hook to pull frames.
            handleForegroundSurfaceUpdate(texture);
        }

    };

    // no-op by default
    protected void handleForegroundSurfaceUpdate(SurfaceTexture texture) {
    }

    /**
     * The overlay's height is the viewfinder height times the peripheral's scale, and its width
     * follows the asset's own aspect. Example: viewfinder height 432, scale 1.5, asset 400x200
     * gives 648 tall, a factor of 3.24, and 1296 wide, centred on the viewfinder centre. Parts
     * that fall outside the view-sized canvas are clipped.
     */
    protected void addViewfinder() {
        if (mViewfinderContainer == null)
            throw new IllegalStateException("tried to adjust viewfinder when no relevant view available");

        // device coords
        final Rect textureViewImageRect = new Rect();
        //noinspection ResourceType
        mTextureView.getGlobalVisibleRect(textureViewImageRect);

        final int viewWidth = textureViewImageRect.width();
        final int viewHeight = textureViewImageRect.height();
        final RelativeLayout container = (RelativeLayout) mTextureView.getParent();
        // The texture view may be smaller than its RelativeLayout parent. These offsets assume it
        // is centred there and convert view-relative rects into container margins.
        final int leftSpacing = (int) Math.round((container.getWidth() - viewWidth) / 2.0);
        final int topSpacing = (int) Math.round((container.getHeight() - viewHeight) / 2.0);

        // The plain viewfinder frame shows in debug mode, or whenever the overlay asset cannot be
        // opened.
        boolean showViewfinder = isDebug;

        // load overlay image
        final String overlayAssetPath = mPeripheral.getOverlayImagePath();
        InputStream overlayStream = null;
        try {
            overlayStream = getActivity().getAssets().open(overlayAssetPath);
            Bitmap originalOverlayBitmap = BitmapFactory.decodeStream(overlayStream);
            overlayStream.close();

            // now scale it.
            final double scale = mPeripheral.getOverlayScaleFactor();

            final Bitmap adjustedOverlayBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(adjustedOverlayBitmap);

            final double viewFinderHorizCenter = mViewfinderRectInScreenPixels.left + (mViewfinderRectInScreenPixels.width() / 2.0);
            final double viewFinderVertCenter = mViewfinderRectInScreenPixels.top + (mViewfinderRectInScreenPixels.height() / 2.0);

            final double oScaledHeight = mViewfinderRectInScreenPixels.height() * scale;
            // Scales by height only, so the overlay keeps the asset's width-to-height ratio.
            final double oScaledWidthFactor = oScaledHeight / originalOverlayBitmap.getHeight();
            final double oScaledWidth = originalOverlayBitmap.getWidth() * oScaledWidthFactor;

            final double overlayXStart = viewFinderHorizCenter - (oScaledWidth / 2.0);
            final double overlayYStart = viewFinderVertCenter - (oScaledHeight / 2.0);

            final double overlayXEnd = overlayXStart + oScaledWidth;
            final double overlayYEnd = overlayYStart + oScaledHeight;

            final Paint paint = new Paint();
            paint.setFilterBitmap(true);

            final int x0 = (int) Math.round(overlayXStart);
            final int y0 = (int) Math.round(overlayYStart);
            final int x1 = (int) Math.round(overlayXEnd);
            final int y1 = (int) Math.round(overlayYEnd);

            // draw the overlay centered on the viewfinder
            canvas.drawBitmap(originalOverlayBitmap, null, new Rect(x0, y0, x1, y1), paint);

            // All view changes go through runOnUiThread. The overlay view is sized to the texture
            // view's visible size.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams layoutParams = mOverlayImageView.getLayoutParams();
                    layoutParams.width = viewWidth;
                    layoutParams.height = viewHeight;
                    mOverlayImageView.setLayoutParams(layoutParams);

                    mOverlayImageView.setImageBitmap(adjustedOverlayBitmap);
                    mOverlayImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
            });
        } catch (IOException e) {
            Log.w(LOG_TAG, "Did not find overlay asset so using viewfinder rect - was looking for:" + overlayAssetPath);
            // no overlay, use viewfinder
            showViewfinder = true;
        }

        // The anonymous Runnable can only capture an effectively final local, so the flag is
        // copied once here.
        final boolean showViewfinderF = showViewfinder;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams viewFinderLP = (ViewGroup.MarginLayoutParams) mViewfinderContainer.getLayoutParams();
                viewFinderLP.width = mViewfinderRectInScreenPixels.width();
                viewFinderLP.height = mViewfinderRectInScreenPixels.height();
                // The rect offsets are relative to the texture view, so the container spacing is
                // added to place the frame correctly in the parent.
                viewFinderLP.setMargins(mViewfinderRectInScreenPixels.left + leftSpacing,
                        mViewfinderRectInScreenPixels.top + topSpacing,
                        0, 0);

                mViewfinderContainer.setVisibility(showViewfinderF ? View.VISIBLE : View.GONE);

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "INIT onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_belnovel_ocr, container, false);

        mViewfinderContainer = (FrameLayout) rootView.findViewById(R.id.viewfinder_container);
        if (mViewfinderContainer == null)
            throw new IllegalStateException("OCR fragment must have viewfinder view");
        mOverlayImageView = (ImageView) rootView.findViewById(R.id.overlay);
        if (mOverlayImageView == null)
            throw new IllegalStateException("OCR fragment must have overlay ImageView");
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Until this runs, setViewfinderRectAndCropRect throws and the listener helpers would
        // dereference null.
        mTextureView = (AutoFitTextureView) view.findViewById(R.id.texture);
    }

    protected void startBackgroundThreads() {
        Log.d(LOG_TAG, "INIT startBackgroundThreads");
        // pools from an earlier start are shut down rather than left running beside the new ones
        stopBackgroundThreads();

        // Prestarting leaves the single worker already waiting on mOCRWorkQueue before anything is
        // submitted.
        mOCRThreadPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, mOCRWorkQueue);
        mOCRThreadPool.prestartAllCoreThreads();
        mPartialResultCallbackExecutor = Executors.newSingleThreadExecutor();
    }

    protected void stopBackgroundThreads() {
        Log.d(LOG_TAG, "stopBackgroundThreads");

        // shutdown lets queued work finish, and the wait is capped at one second. If the wait is
        // interrupted, the field keeps the old pool instead of being set to null.
        if (mOCRThreadPool != null) {
            try {
                mOCRThreadPool.shutdown();
                mOCRThreadPool.awaitTermination(1, TimeUnit.SECONDS);
                mOCRThreadPool = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mPartialResultCallbackExecutor != null) {
            try {
                mPartialResultCallbackExecutor.shutdown();
                mPartialResultCallbackExecutor.awaitTermination(1, TimeUnit.SECONDS);
                mPartialResultCallbackExecutor = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        Log.d(LOG_TAG, "INIT onStart");
        super.onStart();
        // Camera outputs are configured here, before onResume opens the camera.
        setUpCameraOutputs();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "INIT onResume");
        startOCR();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The camera closes before the executors shut down. The three bitmap references are
        // dropped afterwards so the pixel memory can be reclaimed.
        stopOCR();

        stopBackgroundThreads();

        // clear away any bitmaps we are holding
        mDebugBitmap = null;
        mPrimaryBitmap = null;
        mBitmapFromView = null;
    }

    /**
     * Called with a freshly cropped mPrimaryBitmap. A size mismatch is logged and thrown before
     * anything reaches the native module.
     */
    protected void read() {
        if (mPrimaryBitmap.getWidth() != mPeripheralParams.inputImageWidth
                || mPrimaryBitmap.getHeight() != mPeripheralParams.inputImageHeight) {
            Log.e(LOG_TAG, "Wrong cropped bitmap size "
                    + mPrimaryBitmap.getWidth() + ","
                    + mPrimaryBitmap.getHeight()
                    + " should be " + mPeripheralParams.inputImageWidth + ","
                    + mPeripheralParams.inputImageHeight);
            throw new IllegalStateException("Invalid crop size");
        }

        Module7Interface.loadBitmapArrays(mPrimaryBitmap);
        final VitalSnapResult vitalSnapResult = Module7Interface.doOCR();

        // A false result from shouldContinueVitalSnapResult means the reading is final. The camera
        // stops, and the record becomes visible through getConvergedRecord even if no listener is
        // set.
        if (!Module7Interface.shouldContinueVitalSnapResult(vitalSnapResult)) {
            stopOCR();

            final Record listenerRecord = vitalSnapResult.toRecord(mPeripheral);
            mConvergedRecord = listenerRecord;
            Log.d(LOG_TAG, "converged record set");

            // Callbacks are skipped when toRecord yields null or when the callback executor has
            // already been stopped and set to null.
            if (listenerRecord != null && mPartialResultCallbackExecutor != null) {
                mPartialResultCallbackExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        BelnovelOCRResultListener listener = wResultListener.get();
                        if (listener != null) {
                            listener.didProcessResult(vitalSnapResult);

                            // The bytes are written into the same bitmap passed to
                            // didCompleteReading, so the listener receives the marked image.
                            // Nothing is marked when the listener has gone.
                            addSteganographyToBitmap(mPrimaryBitmap);
                            listener.didCompleteReading(listenerRecord, mPrimaryBitmap, mPeripheral);
                            if (isDebug) {
                                doDebugOutput();
                            }
                        }
                    }
                });
            }
        } else {
            // When the reading is not yet final, only the intermediate result is reported and the
            // camera keeps running.
            mPartialResultCallbackExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    BelnovelOCRResultListener listener = wResultListener.get();
                    if (listener != null)
                        listener.didProcessResult(vitalSnapResult);
                }
            });
        }
    }

    protected void setTextureListeners() {
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
    }

    /**
     * The listener is cleared only while a surface texture exists. Otherwise the current listener
     * is left installed.
     */
    protected void cancelTextureListeners() {
        if (mTextureView.getSurfaceTexture() != null)
            mTextureView.setSurfaceTextureListener(null);
    }

    /**
     * Cleared when the surface size changes and on pause.
     */
    Bitmap mBitmapFromView = null;

    /**
     * The native module draws into mDebugBitmap, then both images are saved under the same
     * timestamp, as "<millis>-dbg" and "<millis>-pri".
     */
    protected void writeDebugImages() {
        mTimeOfRecentBitmapCreation = System.currentTimeMillis();
        Module7Interface.getDecoratedImage(mDebugBitmap);
        BitmapUtil.saveBitmapToStorage(mDebugBitmap, mTimeOfRecentBitmapCreation + "-dbg");
        BitmapUtil.saveBitmapToStorage(mPrimaryBitmap, mTimeOfRecentBitmapCreation + "-pri");
        Log.d(LOG_TAG, "Debug images saved to storage.");
    }

    /**
     * The debug bitmap is allocated once to match the primary size and then reused. Saving runs
     * through runOnUiThread rather than on the calling thread.
     */
    protected void doDebugOutput() {
        if (isDebug && mPrimaryBitmap != null) {
            if (mDebugBitmap == null)
                mDebugBitmap = Bitmap.createBitmap(mPrimaryBitmap.getWidth(), mPrimaryBitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Runnable saveDebugBitmapToDiskRunnable = new Runnable() {
                @Override
                public void run() {
                    writeDebugImages();
                }
            };

            getActivity().runOnUiThread(saveDebugBitmapToDiskRunnable);
        }
    }

    // record from the last converged OCR run
    Record mConvergedRecord = null;

    final Record getConvergedRecord() {
        return mConvergedRecord;
    }
}

/*
 * Drives OCR readings of a display end to end under Robolectric: setUp registers one back camera,
 * and four shadows make Camera2 and TextureView act as on a device. Each test opens a reading
 * screen, either the SDK's activity or a fragment injected into a plain activity, gives its
 * texture views surfaces, and then feeds frames drawn by ShadowCameraFrames from the static
 * display lines. Results are checked through the activity's result intent or through a listener
 * that fills atomic holders. The display lines and the last capture burst are static fields, so
 * each test sets them before reading them.
 */
package com.belnovel.mobile.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Biometrics;
import com.belnovel.mobile.record.Diabetes;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.junit.rules.TimeoutRule;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a display by camera. The host's parts are played here: a back camera, and the frames a
 * TextureView would show, each with the display's digits drawn in seven segments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi",
        shadows = {OCRReadingTest.ShadowCameraFrames.class, OCRReadingTest.ShadowLooperCameraDevice.class,
                OCRReadingTest.ShadowCameraService.class, OCRReadingTest.ShadowBurstCameraSession.class})
public class OCRReadingTest {

    // Several tests poll with sleeps while frames are processed, so this limit stops a reading
    // that never completes from hanging the run.
    @Rule
    public final TimeoutRule timeout = new TimeoutRule(60, TimeUnit.SECONDS);

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        BelnovelMobile.getInstance().initialize(app);
        // Granted up front so every test can open the camera; the permission test revokes it again
        // itself.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A single back-facing camera "0" with sensor orientation 90 and one 1280×720 output size
        // is the only camera the code under test can find.
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowCamera = Shadow.extract(camera);
        shadowCamera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowCamera.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowCamera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1280, 720)).build());
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
    }

    @Test
    public void activityReturnsTheRecordReadFromTheDisplay() throws Exception {
        // The activity is told where to store the captured image, and the test later checks that
        // the file exists and is non-empty.
        File image = new File(app.getFilesDir(), "reading.png");
        Intent intent = new Intent(app, BelnovelOCRActivity.class)
                .putExtra(BelnovelOCRActivity.PERIPHERAL_ID, 1)
                .putExtra(BelnovelOCRActivity.IMAGE_PATH, image.getPath());
        // setup() runs create, start and resume, so the screen and its texture views exist before
        // frames are fed.
        Activity activity = Robolectric.buildActivity(BelnovelOCRActivity.class, intent).setup().get();

        showDisplay(activity, "128", "82", "67");
        // Polls up to 100 times at 50 ms, about five seconds, for the activity to finish with its
        // result.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) Thread.sleep(50);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Biometrics record = (Biometrics) result.getSerializableExtra(BelnovelOCRActivity.RECORD_KEY);
        assertEquals(new BigDecimal(128), record.getSystolic());
        assertEquals(new BigDecimal(82), record.getDiastolic());
        assertEquals(new BigDecimal(67), record.getRestingHeartrate());
        // The result carries the peripheral the reading came from, here ID 1 as requested in the
        // intent extra.
        assertEquals(1, ((OCRPeripheral) result.getSerializableExtra(BelnovelOCRActivity.PERIPHERAL_KEY)).getPeripheralID());
        assertEquals(image.getPath(), result.getStringExtra(BelnovelOCRActivity.IMAGE_KEY));
        assertTrue(image.length() > 0);
    }

    @Test
    public void unknownPeripheralCancels() {
        // ID 999 matches no catalog entry, so the activity shows an alert dialog instead of
        // opening a reader.
        Intent intent = new Intent(app, BelnovelOCRActivity.class).putExtra(BelnovelOCRActivity.PERIPHERAL_ID, 999);
        Activity activity = Robolectric.buildActivity(BelnovelOCRActivity.class, intent).setup().get();

        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's effect is posted to the main looper, so it must be idled before the activity
        // is seen as finishing.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void controllerTellsTheListenerOfTheReading() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Atomic holders because the listener may be called on a thread other than the test's own.
        final AtomicInteger processed = new AtomicInteger();
        final AtomicReference<Record> completed = new AtomicReference<Record>();
        injectGlucoseController(activity, completed, processed);

        showDisplay(activity, "5.6");
        for (int i = 0; i < 100 && completed.get() == null; i++) Thread.sleep(50);

        // compareTo ignores scale where BigDecimal.equals does not; 100.8896 is 5.6 times 18.016,
        // the reading scaled from the mmol/L unit given to the controller.
        assertEquals(0, new BigDecimal("100.8896").compareTo(((Diabetes) completed.get()).getBloodGlucose()));
        // At least two processed results are expected to have been reported before the reading
        // completed.
        assertTrue(processed.get() >= 2);
    }

    @Test
    public void cameraRefusedBeforeThePermissionOpensOnceTheScreenResumes() throws Exception {
        // With the permission denied, ShadowCameraService throws SecurityException when the
        // fragment first tries to open the camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = screen.get();
        final AtomicReference<Record> completed = new AtomicReference<Record>();
        injectGlucoseController(activity, completed, new AtomicInteger());
        giveSurfaces(activity);

        // the permission request pauses the screen; the user grants it and the screen resumes
        screen.pause();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        screen.resume();
        // Work posted during resume, such as opening the camera, runs only once the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        showDisplay(activity, "5.6");
        for (int i = 0; i < 100 && completed.get() == null; i++) Thread.sleep(50);

        assertEquals(0, new BigDecimal("100.8896").compareTo(((Diabetes) completed.get()).getBloodGlucose()));
    }

    @Test
    public void galaxyS5CameraIsAskedToFocusWhileReading() throws Exception {
        // Sets the manufacturer and model so the activity takes its device-specific focus path.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G900F");
        Intent intent = new Intent(app, BelnovelOCRActivity.class).putExtra(BelnovelOCRActivity.PERIPHERAL_ID, 1);
        Activity activity = Robolectric.buildActivity(BelnovelOCRActivity.class, intent).setup().get();

        showDisplay(activity, "128", "82", "67");

        // a camera runs a focus scan on the trigger in auto focus mode; with focus off it ignores it
        CaptureRequest trigger = ShadowBurstCameraSession.burst.get(0);
        // The first request of the recorded repeating burst must start an auto focus scan in
        // AF_MODE_AUTO, since a camera ignores the trigger when focus is off.
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, (int) trigger.get(CaptureRequest.CONTROL_AF_TRIGGER));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) trigger.get(CaptureRequest.CONTROL_AF_MODE));
    }

    /** An app's screen with the OCR fragment of glucose meter 2 in it, telling the given holders. */
    private static void injectGlucoseController(Activity activity, final AtomicReference<Record> completed, final AtomicInteger processed) {
        FrameLayout container = new FrameLayout(activity);
        // A generated ID lets the fragment transaction target this container as its parent view.
        container.setId(View.generateViewId());
        activity.setContentView(container);
        BelnovelOCRResultListener listener = new BelnovelOCRResultListener() {
            @Override
            public void didCompleteReading(Record record, Bitmap image, OCRPeripheral peripheral) {
                completed.set(record);
            }

            @Override
            public void didProcessResult(VitalSnapResult result) {
                processed.incrementAndGet();
            }
        };

        // Glucose meter peripheral ID 2 with a mmol/L display, matching the "5.6" the tests draw.
        BelnovelOCRController controller = BelnovelOCRController.initWithPeripheralId(2, Unit.Glucose.MMOLL);
        controller.setListener(listener);
        controller.injectOCRFragment(activity.getFragmentManager().beginTransaction(), container.getId()).commit();
        // commit() only schedules the transaction, so the main looper is idled to attach the
        // fragment and create its texture views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives both texture views their surfaces, then feeds frames of the display. */
    private static void showDisplay(Activity activity, String... lines) throws InterruptedException {
        // Set before any frame is requested, since getBitmap reads this static array each time a
        // frame is drawn.
        ShadowCameraFrames.display = lines;
        giveSurfaces(activity);
        TextureView background = activity.getWindow().getDecorView().findViewById(R.id.background_texture);
        // The background listener must already be in place, or no frames could be delivered at
        // all.
        assertNotNull(background.getSurfaceTextureListener());
        TextureView.SurfaceTextureListener frames = background.getSurfaceTextureListener();
        // Delivers up to 20 frames 100 ms apart, re-reading the listener each time and stopping
        // once it has been removed.
        for (int i = 0; i < 20 && frames != null; i++, frames = background.getSurfaceTextureListener()) {
            frames.onSurfaceTextureUpdated(background.getSurfaceTexture());
            Thread.sleep(100);
        }
    }

    /** Gives both texture views their surfaces, as drawing them would. */
    private static void giveSurfaces(Activity activity) {
        View root = activity.getWindow().getDecorView();
        TextureView preview = root.findViewById(R.id.texture);
        TextureView background = root.findViewById(R.id.background_texture);
        // Distinct texture names 0 and 1 keep the preview and background surfaces apart.
        SurfaceTexture previewSurface = new SurfaceTexture(0);
        background.setSurfaceTexture(new SurfaceTexture(1));
        preview.setSurfaceTexture(previewSurface);
        // Only the preview listener is told a surface is available; that call is what starts the
        // camera on the preview.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(previewSurface, preview.getWidth(), preview.getHeight());
        // Runs the main looper for 100 ms of simulated time so callbacks posted by camera setup
        // are delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A TextureView's frame: the display's lines, dark seven-segment digits where the viewfinder is. */
    @Implements(TextureView.class)
    public static class ShadowCameraFrames extends ShadowTextureView {
        /**
         * Volatile so lines written by the test thread are seen by whichever thread asks the view
         * for a frame.
         */
        static volatile String[] display = {};
        /**
         * One bitmask per decimal digit, indexed by c - '0'; each bit selects one segment as the
         * fill calls below define.
         */
        private static final int[] SEGMENTS = {0x7E, 0x30, 0x6D, 0x79, 0x33, 0x5B, 0x5F, 0x70, 0x7F, 0x7B};
        /**
         * Digit width W and height H, stroke thickness T and gap GAP between characters, all in
         * pixels.
         */
        private static final int W = 30, H = 56, T = 7, GAP = 12;

        @Implementation
        protected Bitmap getBitmap(Bitmap bitmap) {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] px = new int[w * h];
            Arrays.fill(px, 0xFFFFFFFF);
            // The first line starts 15% down the frame plus 10 px, and each later line moves down
            // H + 15 = 71 px.
            int top = (int) (h * 0.15) + 10;
            for (String line : display) {
                // Centres the line: for "128" on a 1080-px-wide frame, x = 540 - (3 × 42) / 2 =
                // 477. Lines may hold only digits and '.', as any other character falls outside
                // SEGMENTS.
                int x = w / 2 - line.length() * (W + GAP) / 2;
                for (char c : line.toCharArray()) {
                    // A decimal point is a T×T square at the baseline and takes T + GAP = 19 px,
                    // narrower than a digit.
                    if (c == '.') {
                        fill(px, w, x, top + H - T, x + T, top + H);
                        x += T + GAP;
                        continue;
                    }
                    int s = SEGMENTS[c - '0'];
                    // Bit 0x40 draws the top bar; the next lines draw the right halves, bottom bar
                    // and left halves, each a T-wide stroke.
                    if ((s & 0x40) != 0) fill(px, w, x, top, x + W, top + T);
                    if ((s & 0x20) != 0) fill(px, w, x + W - T, top, x + W, top + H / 2);
                    if ((s & 0x10) != 0) fill(px, w, x + W - T, top + H / 2, x + W, top + H);
                    if ((s & 0x08) != 0) fill(px, w, x, top + H - T, x + W, top + H);
                    if ((s & 0x04) != 0) fill(px, w, x, top + H / 2, x + T, top + H);
                    if ((s & 0x02) != 0) fill(px, w, x, top, x + T, top + H / 2);
                    // The middle bar runs from top + 28 - 3 to top + 28 + 3 + 1, seven rows, so it
                    // is exactly T thick.
                    if ((s & 0x01) != 0) fill(px, w, x, top + H / 2 - T / 2, x + W, top + H / 2 + T / 2 + 1);
                    x += W + GAP;
                }
                top += H + 15;
            }
            // Writes the drawn frame into the caller's bitmap, so its size sets the frame's size.
            bitmap.setPixels(px, 0, w, 0, 0, w, h);
            return bitmap;
        }

        private static void fill(int[] px, int w, int x0, int y0, int x1, int y1) {
            // Fills rows y0 to y1 and columns x0 to x1, upper bounds excluded, with opaque black;
            // nothing is clipped, so each rectangle must lie inside the w-wide buffer.
            for (int y = y0; y < y1; y++) Arrays.fill(px, y * w + x0, y * w + x1, 0xFF000000);
        }
    }

    /** Camera2 as on a device: a null handler means the calling thread's looper. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class ShadowLooperCameraDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            // Replaces a null handler with one on the calling thread's looper, so session
            // callbacks arrive there as on a device.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** Camera2 as on a device: the camera service refuses an app without the camera permission. */
    @Implements(CameraManager.class)
    public static class ShadowCameraService extends ShadowCameraManager {
        @Implementation
        @Override
        protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback,
                Executor executor, int uid, int oomScoreOffset, int rotationOverride) {
            // Checked on each open, so denying the permission in a test makes opening the camera
            // fail.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("Lacking privileges to access camera service");
            return super.openCameraDeviceUserAsync(cameraId, callback, executor, uid, oomScoreOffset, rotationOverride);
        }
    }

    /** Camera2 as on a device: a session takes a repeating burst of requests. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class ShadowBurstCameraSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Volatile because it is written on the thread that starts the session and read by the
         * test thread.
         */
        static volatile List<CaptureRequest> burst;

        @Implementation
        protected int setRepeatingBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
                Handler handler) {
            // Only records the requests for tests to inspect; no captures are run.
            burst = requests;
            // Returned as the burst's sequence ID.
            return 1;
        }
    }
}

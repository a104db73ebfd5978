/*
 * Runs one OCR reading session and returns its outcome to the caller. onCreate reads the
 * peripheral id, the optional glucose unit and the optional image path from the launching intent.
 * An unknown id shows a dialog that cancels the activity; a known id leads to the
 * camera-permission check. Once the permission is held, a BelnovelOCRController is built and its
 * fragment is added to ocr_container. The controller's completion callback writes the optional
 * PNG, sets the result and finishes the activity.
 */
package com.belnovel.mobile.ocr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.belnovel.common.Log;
import com.belnovel.mobile.record.Record;
import com.belnovel.mobile.record.Unit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is an activity that wraps the OCR system.
 *
 * To use it, start it by calling startActivityForResult. Pass in the key PERIPHERAL_ID with the id of an OCRPeripheral,
 * and optionally GLUCOSE_UNIT_KEY with a Unit.Glucose. If you would like an image of the capture, pass in the key
 * IMAGE_PATH with the path the image should be written to.
 *
 * Upon return, check in the Intent to see the PERIPHERAL_KEY for peripheral information,
 * the RECORD_KEY for a Record object, and, if IMAGE_PATH was passed, the path of the written image under IMAGE_KEY.
 */
public class BelnovelOCRActivity extends Activity {

    /**
     * Request code that onRequestPermissionsResult matches to recognize the camera prompt's
     * answer.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 98;
    /**
     * Result code returned in place of RESULT_OK when the PNG cannot be written; the intent still
     * carries the peripheral and the record.
     */
    public static final int ERROR_WRITING_FILE = 10;
    public static final int ACTION_READ_OCR = 99;

    public static final String IMAGE_PATH = "image_path";
    public static final String IMAGE_KEY = "image";

    public static final String RECORD_KEY = "record";
    public static final String PERIPHERAL_KEY = "peripheral";

    public static final String PERIPHERAL_ID = "peripheral_id";
    public static final String GLUCOSE_UNIT_KEY = "gluecose_unit_key";

    /**
     * Non-null only when the requested peripheral id was not found; onResume and onPause show and
     * hide it.
     */
    private AlertDialog peripheralDialog;
    private Uri imageUri;
    /**
     * Replaced in onCreate by the intent's value.
     */
    private int peripheralId = -1;
    private Unit.Glucose glucoseUnit = null;
    private BelnovelOCRController ocr;
    private Log log = new Log(true);


    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        if (!PackageAccess.hasAccess(PackageAccess.Feature.OCR))
            PackageAccess.throwAccessException(PackageAccess.Feature.OCR);

        Bundle extras = getIntent().getExtras();

        setContentView(R.layout.activity_ocr);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // The launching intent must carry extras. Bundle.getInt returns 0 when PERIPHERAL_ID is
        // absent, so a missing id is looked up as peripheral 0.
        peripheralId = extras.getInt(PERIPHERAL_ID);

        if (extras.containsKey(GLUCOSE_UNIT_KEY)) {
            // A value stored under this key that is not a Unit.Glucose makes this cast throw
            // ClassCastException.
            glucoseUnit = (Unit.Glucose) extras.get(GLUCOSE_UNIT_KEY);
        } else {
            glucoseUnit = null;
        }


        String image = getIntent().getStringExtra(IMAGE_PATH);
        if (image != null) {
            imageUri = Uri.parse(image);
        } else {
            imageUri = null;
        }

        // For an unknown id the camera is never requested; the dialog's button is the only exit,
        // and it returns RESULT_CANCELED.
        if(OCRPeripheral.getPeripheralForID(peripheralId) == null) {
            peripheralDialog = new AlertDialog.Builder(this)
                    .setMessage("Peripheral Id not recognized")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    }).create();
            peripheralDialog.show();
        } else {
            requestCameraPermissions();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(peripheralDialog != null) {
            // Shown again after onPause dismissed it, as it is the only way off this screen.
            peripheralDialog.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(peripheralDialog != null) {
            // Hidden while the activity is paused; onResume shows it again.
            peripheralDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CAMERA_PERMISSION:
            {
                // an interrupted request delivers empty results; treat it as denied
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(getApplicationContext(), "Camera permission denied!",
                            Toast.LENGTH_LONG).show();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                else
                    startOCR();

                break;
            }

            default:
                // Codes other than the camera request go to the platform's handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    private void requestCameraPermissions() {
        // Below API 23 the camera permission is granted at install time, so OCR starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                startOCR();
            else
            {
                String[] permissions = {Manifest.permission.CAMERA};
                // The answer arrives asynchronously in onRequestPermissionsResult, which calls
                // startOCR or cancels.
                requestPermissions(permissions, REQUEST_CAMERA_PERMISSION);
            }
        }
        else
            startOCR();
    }

    private void startOCR()
    {
        // The first call builds the controller and adds its fragment. Later calls reuse both
        // through restartOCR, which needs the fragment already injected.
        if (ocr == null)
        {
            initController();
            // commit() is asynchronous, so the fragment is attached after this method returns.
            ocr.injectOCRFragment(getFragmentManager().beginTransaction(), R.id.ocr_container).commit();
        }
        else
            ocr.restartOCR();
    }

    /**
     * The two-argument factory is used only when a unit was passed, so the controller's unit array
     * stays null otherwise.
     */
    private void initController() {
        if (glucoseUnit != null) {
            ocr = BelnovelOCRController.initWithPeripheralId(peripheralId, glucoseUnit);
        } else {
            ocr = BelnovelOCRController.initWithPeripheralId(peripheralId);
        }

        // The controller keeps only a weak reference to this listener. The final field below keeps
        // it alive for the activity's lifetime.
        ocr.setListener(resultListener);
    }

    /**
     * Strong reference to the callbacks handed to the controller; without this field the weakly
     * held listener could be collected and results dropped.
     */
    private final BelnovelOCRResultListener resultListener = new BelnovelOCRResultListener()
    {
        @Override
        public void didCompleteReading(Record record, Bitmap image, OCRPeripheral peripheral) {

            int result = Activity.RESULT_OK;

            Intent intent = new Intent();
            intent.putExtra(PERIPHERAL_KEY, peripheral);
            intent.putExtra(RECORD_KEY, record);

            // The image is written only when IMAGE_PATH was supplied. Any existing file at that
            // path is overwritten.
            if (imageUri != null) {
                File file = new File(imageUri.getPath());
                OutputStream fOut = null;
                try {
                    fOut = new FileOutputStream(file);
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    image.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    intent.putExtra(IMAGE_KEY, imageUri.getPath());
                } catch (Exception e) {
                    log.e(e);
                    // A failed write only changes the result code; the record and peripheral
                    // extras set above still reach the caller, but IMAGE_KEY is absent.
                    result = ERROR_WRITING_FILE;
                } finally {
                    // The stream is closed on every path. A close failure is logged and does not
                    // change the result code.
                    if (fOut != null) {
                        try {
                            fOut.close();
                        } catch (IOException e) {
                            log.e(e);
                        }
                    }
                }
            }

            setResult(result, intent);
            finish();
        }

        // Intermediate results are ignored; only a completed reading ends the activity.
        @Override
        public void didProcessResult(VitalSnapResult result) {

        }
    };

}

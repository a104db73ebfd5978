package com.belnovel.mobile.ocr;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.belnovel.common.IOHelper;
import com.belnovel.mobile.BelnovelMobile;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is the interface to the native OCR code.
 */

class Module7Interface {

   static {
      // Runs once, when the class is first used; every native method below fails with
      // UnsatisfiedLinkError unless this library is loaded first.
      System.loadLibrary("android-jni");
   }

   /**
    * The synchronized natives take the class lock, so calls that change native parameters or state
    * run one at a time.
    */
   native public static synchronized OCRPeripheralParams setParametersWithUnits(int ocrPeripheralType, int[] units);
   native public static synchronized OCRPeripheralParams setDefaultParameters(int ocrPeripheralType);
   native public static synchronized void setNativeModuleDebugModeOn();
   native public static synchronized void setNativeModuleDebugModeOff();
   native public static synchronized void enableConvergenceTimeout();
   native public static synchronized void disableConvergenceTimeout();
   native public static synchronized OCRSteganographyInfo getSteganographyBytes();

   native public static synchronized void loadBitmapArrays(Bitmap inputImage);
   native public static VitalSnapResult doOCR();
   native public static int getMaxResultLines();
   native public static synchronized boolean getDecoratedImage(Bitmap decoratedImage);

   // quick check to see if the vitalsnap result is screwy
   native private static boolean shouldContinueVitalSnapResultJNI(VitalSnapResult vitalSnapResultInstance);

   /**
    * Decodes the debug file again on each call and hands it to the same native loader used for
    * camera frames.
    */
   public static synchronized void loadBitmapArraysFromDebugImage() {
      loadDemoCannedImage();
      // decodeFile returns null when the file is absent or can't be decoded, so that case ends
      // here.
      if(mCannedImage == null) {
         throw new IllegalStateException("need canned image if you asked for it");
      }
      loadBitmapArrays(mCannedImage);
   }

   private static Bitmap mCannedImage = null;

   private static void loadDemoCannedImage() {

      String strPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) +
              "/" + "vitalsnap_debug.png";

      BitmapFactory.Options opts = new BitmapFactory.Options();
      // Asks for 32-bit ARGB pixels rather than letting the decoder pick a smaller format.
      opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
      mCannedImage = BitmapFactory.decodeFile(strPath, opts);
   }

   /* this only checks the parts that always scream "WRONG!" that can be
         worked around fast by going out and reading again. False does
         not mean the result is necessarily good, but true means that
         it should be discarded. */
   public static boolean shouldContinueVitalSnapResult(VitalSnapResult vitalSnapResultInstance) {

      // True means discard the reading; false does not mean the reading is correct.
      return shouldContinueVitalSnapResultJNI(vitalSnapResultInstance);
   }

   /**
    *
    * @return The contents of the bundled file which contains the weights used for the CNN algorithm.
    */
   public static String getCNNWeights()
   {
      String returnValue;
      try
      {
         // Requires BelnovelMobile to have an application context already.
         AssetManager assetManager = BelnovelMobile.getApplicationContext().getAssets();
         InputStream cnnWeightsStream = assetManager.open("weights/weights-lifescan-onetouch-ultra2");
         returnValue = IOHelper.readInputStreamToString(cnnWeightsStream);
      }
      catch (IOException e)
      {
         // On a read failure the caller gets an empty string, not an exception.
         returnValue = "";
         Log.e("Module7Interface", e.toString());
      }

      return returnValue;
   }
}

/*
 * Checks, under Robolectric, that BitmapUtil writes one small bitmap both to the public DCIM
 * folder, under a name built from the given id, and to the app's private files folder.
 */
package com.belnovel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.belnovel.mobile.BelnovelMobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {

    @Test
    public void savesImagesToPublicAndPrivateStorage() {
        // Runs first so that BelnovelMobile holds the application context before either save.
        BelnovelMobile.getInstance().initialize(RuntimeEnvironment.getApplication());
        Bitmap image = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        BitmapUtil.saveBitmapToStorage(image, "42");
        File saved = BitmapUtil.saveBitmapToPrivateStorage(image);

        // The id "42" appears in the file name vsnap-42.png, and a length above zero shows that
        // image bytes were written, not just an empty file created.
        assertTrue(new File(dcim, "vsnap-42.png").length() > 0);
        assertTrue(saved.length() > 0);
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir(), saved.getParentFile());
    }
}

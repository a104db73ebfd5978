/*
 * Writes a Bitmap to disk as a PNG at quality 100. The first method writes it to the shared DCIM
 * directory under a name built from the caller's ID. The second writes it to the app's private
 * files directory under a fresh random name. Neither method throws: exceptions are printed, and
 * each closes its stream in a finally block. Only the private variant reports failure, by
 * returning null.
 */
package com.belnovel.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.belnovel.mobile.BelnovelMobile;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BitmapUtil {
	protected static final String FILE_OUTPUT_PREFIX = "vsnap";
	private static final String LOG_TAG = "Module7Interface";

	protected static Log Log = new Log(true);

	@SuppressWarnings("unused")
	public static void saveBitmapToStorage(final Bitmap theBitmap,
			final String fileID) {
		// A null bitmap is ignored and nothing is written.
		if (theBitmap != null) {
			// Create buffer for Bitmap data
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			// Compress Bitmap data (PNG format, 100% quality)
			theBitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);

			OutputStream out = null;

			// For fileID "abc" the target is DCIM/vsnap-abc.png, and FileOutputStream truncates
			// any existing file of that name.
			File imageFile = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
					FILE_OUTPUT_PREFIX + "-" + fileID + ".png");

			try {
				out = new BufferedOutputStream(
						new FileOutputStream(imageFile));

				// Write Bitmap data to file
				out.write(buffer.toByteArray());

				// The finally block still runs after this return, so the stream is flushed and
				// closed on success too.
				return;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (Exception e) {
						Log.e(LOG_TAG, "silly out close error");
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
	public static File saveBitmapToPrivateStorage (Bitmap image) {
		OutputStream out = null;
		Context context = BelnovelMobile.getApplicationContext();
		
		String fileName = UUID.randomUUID().toString() + ".png";
		// The existing names are read once, before the loop, so a name chosen here is checked only
		// against this snapshot.
		List<String> existingFiles = Arrays.asList(context.fileList());
		
		// Pick a file name not yet used in the app's private storage
		while (existingFiles.contains(fileName)) {
			fileName = UUID.randomUUID().toString() + ".png";
		}
		
		try {
			// MODE_PRIVATE replaces any existing file with the same name.
			out = BelnovelMobile.getApplicationContext().openFileOutput(fileName,Context.MODE_PRIVATE);
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
			// The finally block closes the stream before the caller receives this File.
			return new File (context.getFilesDir(), fileName);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (Exception e) {
					Log.e(LOG_TAG, "silly out close error");
					e.printStackTrace();
				}
			}
		}
		// Reached only when opening or compressing threw, so callers must check for null.
		return null;
		
	}
}

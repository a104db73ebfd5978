/*
 * Drains an input stream into memory in 8 KB chunks and decodes the collected bytes as UTF-8 text.
 */
package com.belnovel.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOHelper {

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String readInputStreamToString(InputStream stream) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // A short read writes only the bytes it got, and -1 marks the end of the stream.
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            // In finally, so the stream is closed even when reading or decoding throws.
            stream.close();
        }
    }
}

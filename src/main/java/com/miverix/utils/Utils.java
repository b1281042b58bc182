/*
 * A static text compression helper: the string's UTF-8 bytes are gzipped into memory and returned
 * as a single Base64 line that fits in a text field.
 */
package com.miverix.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public class Utils {

    /**
     * Gzips the UTF-8 bytes of the string and returns them as Base64 text without line breaks.
     */
    public static String gzip(String str) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream finishes it and writes the trailer, so out is read only after
        // the try block has closed it.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(str.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}

/*
 * Unit tests that pin ConvertPixelTool's text and bitmap encodings, including what each conversion
 * returns for empty or null input.
 */
package com.miverix.palm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConvertPixelToolTest {
    @Test
    public void featuresBecomeEightHexDigitsAFloat() {
        // 1.0f and -0.5f have the IEEE 754 bit patterns 3F800000 and BF000000. Each float becomes
        // eight uppercase digits, the digits are concatenated with no separator, and an empty
        // array gives null.
        assertEquals("3F800000", ConvertPixelTool.floatToHexString(1.0f));
        assertEquals("3F800000BF000000", ConvertPixelTool.convertFeatureToStr(new float[] {1.0f, -0.5f}));
        assertNull(ConvertPixelTool.convertFeatureToStr(new float[0]));
    }

    @Test
    public void intsBecomeHexWithAtLeastTwoDigits() {
        // Each int becomes lowercase hex padded to at least two digits but never trimmed: 5 gives
        // 05, 255 gives ff and 256 gives 100, joined into 05ff100. Null input gives null.
        assertEquals("05ff100", ConvertPixelTool.convertIntArrayHex(new int[] {5, 255, 256}));
        assertNull(ConvertPixelTool.convertIntArrayHex(null));
    }

    @Test
    public void commaSeparatedTextBecomesA512Feature() {
        // The result always has 512 values; empty fields and positions past the text become 0, so
        // 1.5,,-2 fills the first three and zeros the rest.
        double[] feature = ConvertPixelTool.convertStrToFeature("1.5,,-2");
        assertEquals(512, feature.length);
        assertArrayEquals(new double[] {1.5, 0, -2, 0}, java.util.Arrays.copyOf(feature, 4), 0);
    }

    @Test
    public void grayValuesBecomeA128SquareBitmap() {
        // 16384 gray values fill a 128x128 bitmap row by row with equal R, G and B, so the last
        // value lands at (127, 127). An empty array gives null.
        int[] gray = new int[128 * 128];
        gray[0] = 200;
        gray[128 * 128 - 1] = 7;
        Bitmap bitmap = ConvertPixelTool.convertGrayToBitmap(gray);
        assertEquals(128, bitmap.getWidth());
        assertEquals(Color.rgb(200, 200, 200), bitmap.getPixel(0, 0));
        assertEquals(Color.rgb(7, 7, 7), bitmap.getPixel(127, 127));
        assertNull(ConvertPixelTool.convertGrayToBitmap(new int[0]));
    }
}

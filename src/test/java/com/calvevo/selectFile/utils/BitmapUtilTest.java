/*
 * Checks BitmapUtil's size fitting by quality and its corner watermarks, using solid-colour ARGB
 * bitmaps under Robolectric.
 */
package com.calvevo.selectFile.utils;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {
    @Test
    public void fitsByQualityAndOrientationScalingDownOnly() {
        // The expected sizes fit the long side to 1280, 960 or 640 for quality 1, 2 or 3 and keep
        // the ratio. For example, 300x2000 at quality 2 scales by 960/2000 to 144x960, while
        // 100x50 is already smaller and is left as it is.
        assertSize("720x1280", BitmapUtil.fitBitmapForPortrait(bitmap(1080, 1920, 0), 1));
        assertSize("144x960", BitmapUtil.fitBitmapForPortrait(bitmap(300, 2000, 0), 2));
        assertSize("360x640", BitmapUtil.fitBitmapForPortrait(bitmap(1080, 1920, 0), 3));
        assertSize("1280x192", BitmapUtil.fitBitmapForLand(bitmap(2000, 300, 0), 1));
        assertSize("960x540", BitmapUtil.fitBitmapForLand(bitmap(1920, 1080, 0), 2));
        assertSize("100x50", BitmapUtil.fitBitmapForLand(bitmap(100, 50, 0), 3));
    }

    @Test
    public void watermarksSitTenPixelsInsideTheirCorners() {
        Bitmap src = bitmap(200, 100, Color.WHITE);
        Bitmap both = BitmapUtil.Watermark(src, bitmap(20, 10, Color.RED), bitmap(30, 15, Color.BLUE));
        // The 20x10 red mark covers (10,10) to (29,19), and the 30x15 blue one starts at 200-10-30
        // = 160 and 100-10-15 = 75 and ends at (189,89); the pixels just outside each edge stay
        // white.
        int[][] expect = {{9, 9, Color.WHITE}, {10, 10, Color.RED}, {29, 19, Color.RED}, {30, 20, Color.WHITE},
                {159, 74, Color.WHITE}, {160, 75, Color.BLUE}, {189, 89, Color.BLUE}, {190, 90, Color.WHITE}};
        for (int[] e : expect) {
            assertEquals(e[0] + "," + e[1], e[2], both.getPixel(e[0], e[1]));
        }
        // Watermark must leave its source untouched; the marked image is a separate bitmap.
        assertEquals(Color.WHITE, src.getPixel(10, 10));
        // WaterMarkForRight adds only the bottom-right mark, and WatermarkForIcon only the
        // top-left one.
        Bitmap right = BitmapUtil.WaterMarkForRight(src, bitmap(30, 15, Color.BLUE));
        assertEquals(Color.WHITE, right.getPixel(10, 10));
        assertEquals(Color.BLUE, right.getPixel(189, 89));
        Bitmap icon = BitmapUtil.WatermarkForIcon(src, bitmap(20, 10, Color.RED));
        assertEquals(Color.RED, icon.getPixel(10, 10));
        assertEquals(Color.WHITE, icon.getPixel(189, 89));
    }

    private static Bitmap bitmap(int w, int h, int colour) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        return b;
    }

    private static void assertSize(String expected, Bitmap b) {
        assertEquals(expected, b.getWidth() + "x" + b.getHeight());
    }
}

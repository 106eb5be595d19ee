/* SKELETON (helper fills). */
package com.calvevo.selectFile.utils;

import android.graphics.Bitmap;

public class BitmapUtil {
    public static Bitmap getBitmapForUrl(String url) { return null; }
    public static String saveBitMapForUrl(Bitmap bitmap) { return null; }
    public static Bitmap fitBitmapForPortrait(Bitmap bitmap, int quality) { return bitmap; }
    public static Bitmap fitBitmapForLand(Bitmap bitmap, int quality) { return bitmap; }
    public static Bitmap WaterMarkForRight(Bitmap src, Bitmap mark) { return src; }
    public static Bitmap WatermarkForIcon(Bitmap src, Bitmap mark) { return src; }
    public static Bitmap Watermark(Bitmap src, Bitmap icon, Bitmap right) { return src; }
}

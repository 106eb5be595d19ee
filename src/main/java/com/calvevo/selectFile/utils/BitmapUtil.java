package com.calvevo.selectFile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Pictures for the uploads: download, fit to the quality level, watermark, save.
 * Every method that returns a bitmap returns a new mutable one; the caller recycles it.
 */
public class BitmapUtil {
    /** Long side of the box a picture is fitted into, by quality "1" (largest), "2", "3". */
    private static final int[] LONG_SIDE = {1280, 960, 640};
    private static final int MARGIN = 10;

    /** Downloads and decodes the picture at url; null on failure. */
    public static Bitmap getBitmapForUrl(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Saves the bitmap as a PNG of a unique name under editorImg/; returns its path, null on failure. */
    public static String saveBitMapForUrl(Bitmap bitmap) {
        File dir = new File(Environment.getExternalStorageDirectory(), "editorImg");
        dir.mkdirs();
        try {
            File file = File.createTempFile("mark_", ".png", dir);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Fits a portrait picture into the quality's box (long side up); scales down only. */
    public static Bitmap fitBitmapForPortrait(Bitmap bitmap, int quality) {
        int side = longSide(quality);
        return fit(bitmap, side * 9 / 16, side);
    }

    /** Fits a landscape picture into the quality's box (long side across); scales down only. */
    public static Bitmap fitBitmapForLand(Bitmap bitmap, int quality) {
        int side = longSide(quality);
        return fit(bitmap, side, side * 9 / 16);
    }

    /** The user image at the bottom-right, 10 px in. */
    public static Bitmap WaterMarkForRight(Bitmap src, Bitmap mark) {
        return Watermark(src, null, mark);
    }

    /** The theme image at the top-left, 10 px in. */
    public static Bitmap WatermarkForIcon(Bitmap src, Bitmap mark) {
        return Watermark(src, mark, null);
    }

    /** The theme image (icon) at the top-left and the user image (right) at the bottom-right, 10 px in. */
    public static Bitmap Watermark(Bitmap src, Bitmap icon, Bitmap right) {
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(out);
        if (icon != null) {
            canvas.drawBitmap(icon, MARGIN, MARGIN, null);
        }
        if (right != null) {
            canvas.drawBitmap(right, out.getWidth() - right.getWidth() - MARGIN,
                    out.getHeight() - right.getHeight() - MARGIN, null);
        }
        return out;
    }

    private static int longSide(int quality) {
        return LONG_SIDE[Math.max(1, Math.min(quality, 3)) - 1];
    }

    private static Bitmap fit(Bitmap bitmap, int maxW, int maxH) {
        float scale = Math.min(1f, Math.min((float) maxW / bitmap.getWidth(), (float) maxH / bitmap.getHeight()));
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(bitmap, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }
}

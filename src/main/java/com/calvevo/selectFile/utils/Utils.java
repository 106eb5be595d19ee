package com.calvevo.selectFile.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;

public class Utils {
    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void RecursionDeleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                RecursionDeleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * The real size of the display, system bars included.
     */
    public static DisplayMetrics getDpi(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
        return dm;
    }

    /**
     * The size of the display that applications may use.
     */
    public static DisplayMetrics getUsualDpi(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}

/*
 * Small device queries: whether the device has a camera flash (false when no PackageManager is
 * given), and the current screen width in pixels.
 */
package com.calvevo.selectFile.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class DeviceUtils {
    /**
     * Whether the device has a camera flash.
     */
    public static boolean isSupportCameraLedFlash(PackageManager pm) {
        return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

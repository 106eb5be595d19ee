/* SKELETON (helper fills). */
package com.calvevo.selectFile.view;

import android.view.SurfaceHolder;

public abstract class CameraViews {
    public static int SMALL_VIDEO_WIDTH = 480;
    public static int SMALL_VIDEO_HEIGHT = 360;
    public static int mSupportedPreviewWidth = 480;

    public interface OnPreparedListener {
        void onPrepared();
    }

    public abstract void recordImage(byte[] data, int currentCamear, int camearWidth, int camearHeight,
                                     int newImgWith, int newImgHeight);

    public abstract void surfaceChanged(int newImgHeight, int newImgWith);

    public void setOnPreparedListener(OnPreparedListener listener) { }
    public void setSurfaceHolder(SurfaceHolder holder) { }
    public void prepare() { }
    public void release() { }
    public void switchCamera() { }
    public boolean isFrontCamera() { return false; }
    public void toggleFlashMode() { }
    public static boolean isSupportFrontCamera() { return false; }
}

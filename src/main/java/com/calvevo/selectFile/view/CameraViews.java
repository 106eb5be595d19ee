/*
 * Drives one android.hardware.Camera for recording. prepare opens the chosen camera with a fixed
 * NV21 preview size, draws the preview on the holder given earlier, and passes every frame to the
 * subclass's recordImage. The holder's callback restarts or stops the preview as the surface comes
 * and goes. switchCamera releases the camera and reopens one with the other facing, and release
 * drops the frame callback before freeing the camera. After a successful prepare, the static sizes
 * are updated, the subclass's surfaceChanged gets the sizes, and the prepared listener runs.
 */
package com.calvevo.selectFile.view;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.util.Log;
import android.view.SurfaceHolder;

import com.calvevo.selectFile.PreviewActivity;

/**
 * The recorder's camera: previews PreviewActivity.imageHeight x imageWidth NV21 frames (rotated by the
 * recorder to imageWidth x imageHeight) on the holder and hands each one to recordImage.
 */
public abstract class CameraViews {
    /** Portrait video width and height and the preview width; prepare sets them from the preview. */
    public static int SMALL_VIDEO_WIDTH = 240;
    public static int SMALL_VIDEO_HEIGHT = 384;
    public static int mSupportedPreviewWidth = 384;

    private Camera mCamera;
    /**
     * Stays -1 until the first prepare chooses a camera; switchCamera sets it to the id of the
     * other facing.
     */
    private int mCameraId = -1;
    private boolean mFront;
    /**
     * Handed to the camera in prepare, so setSurfaceHolder has to be called first.
     */
    private SurfaceHolder mHolder;
    private OnPreparedListener mListener;

    public interface OnPreparedListener {
        void onPrepared();
    }

    /** currentCamear is the camera's facing: 1 for the front camera, 0 for the back one. */
    public abstract void recordImage(byte[] data, int currentCamear, int camearWidth, int camearHeight,
                                     int newImgWith, int newImgHeight);

    public abstract void surfaceChanged(int newImgHeight, int newImgWith);

    public void setOnPreparedListener(OnPreparedListener listener) {
        mListener = listener;
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        mHolder = holder;
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder h) {
                // With no open camera the surface just waits; prepare attaches the holder when it
                // opens one.
                if (mCamera == null) return;
                try {
                    mCamera.setPreviewDisplay(h);
                    mCamera.startPreview();
                } catch (Exception e) {
                    Log.e("CameraViews", "preview display", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder h) {
                if (mCamera != null) mCamera.stopPreview();
            }
        });
    }

    /** Opens the camera (the back one first) and starts its preview. */
    public void prepare() {
        // Uses the back camera if there is one, otherwise camera 0.
        if (mCameraId < 0) mCameraId = Math.max(0, findCamera(CameraInfo.CAMERA_FACING_BACK));
        // The preview is landscape, so its width is the recorder's image height: imageWidth 240
        // and imageHeight 384 give a 384 x 240 preview.
        final int w = PreviewActivity.imageHeight, h = PreviewActivity.imageWidth;
        try {
            mCamera = Camera.open(mCameraId);
            Camera.Parameters params = mCamera.getParameters();
            params.setPreviewSize(w, h);
            params.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(params);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // The camera size and the output size are both the preview size; mFront
                    // becomes the facing flag, 1 or 0.
                    recordImage(data, mFront ? 1 : 0, w, h, w, h);
                }
            });
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e("CameraViews", "camera " + mCameraId, e);
            // A failed open or setup leaves no camera, the static sizes unchanged and the listener
            // not called.
            release();
            return;
        }
        // With the 384 x 240 preview this sets SMALL_VIDEO_WIDTH to 240 and both
        // SMALL_VIDEO_HEIGHT and mSupportedPreviewWidth to 384; surfaceChanged then gets 240 as
        // newImgHeight and 384 as newImgWith.
        SMALL_VIDEO_WIDTH = h;
        SMALL_VIDEO_HEIGHT = mSupportedPreviewWidth = w;
        surfaceChanged(h, w);
        if (mListener != null) mListener.onPrepared();
    }

    public void release() {
        if (mCamera == null) return;
        // The frame callback goes first, so no frame reaches recordImage during shutdown; nulling
        // mCamera makes a second release, and the surface callbacks, do nothing.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    public void switchCamera() {
        int id = findCamera(mFront ? CameraInfo.CAMERA_FACING_BACK : CameraInfo.CAMERA_FACING_FRONT);
        // If there is no camera of the other facing, nothing changes and the current camera keeps
        // running.
        if (id < 0) return;
        release();
        mCameraId = id;
        // The flag flips before prepare so the new camera's frames carry the new facing; if
        // prepare fails, no camera stays open.
        mFront = !mFront;
        prepare();
    }

    public boolean isFrontCamera() {
        return mFront;
    }

    /** Turns the back camera's torch on or off. */
    public void toggleFlashMode() {
        // Does nothing on the front camera; any mode other than torch, such as off or auto,
        // becomes torch, and torch becomes off.
        if (mCamera == null || mFront) return;
        Camera.Parameters params = mCamera.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())
                ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
        mCamera.setParameters(params);
    }

    public static boolean isSupportFrontCamera() {
        return findCamera(CameraInfo.CAMERA_FACING_FRONT) >= 0;
    }

    private static int findCamera(int facing) {
        CameraInfo info = new CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // The first camera with this facing is returned; the result is -1 when none matches.
            if (info.facing == facing) return i;
        }
        return -1;
    }
}

package com.calvevo.etcast.utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TranferYUVUtil {
    static {
        // The native library must be loaded before any native method below runs; a missing library
        // fails with UnsatisfiedLinkError on first use of the class.
        System.loadLibrary("TranferYUV");
    }

    private static TranferYUVUtil tranferYUVUitl;
    private int imageHeight;
    private int imageWidth;
    private ByteBuffer yuvDataBuffer;
    private ByteBuffer yuvSpliteDataBuffer;
    private static int splitePhotoWidth;
    private static int splitePhotoHeight;


    private TranferYUVUtil(int imageWidth, int imageHeight) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;

        // One frame of w*h*1.5 bytes, the size of a 4:2:0 frame. For example, 640x480 gives
        // (640*480*3)>>1 = 460800 bytes.
        yuvDataBuffer = ByteBuffer.allocateDirect((imageWidth * imageHeight * 3) >> 1);
    }

    /**
     * Only the first call's sizes count, and zero is rejected only then. Later calls return the
     * same instance whatever sizes they pass.
     */
    public static synchronized TranferYUVUtil getTranferYUVUtil(int imageWidth, int imageHeight) throws IllegalArgumentException{
        if(tranferYUVUitl == null){
            if (imageWidth == 0 || imageHeight == 0) {
                throw new IllegalArgumentException("imageWidth or imageimageHeight is zero,that's not allowed");
            }

            tranferYUVUitl = new TranferYUVUtil(imageWidth, imageHeight);
        }

        return tranferYUVUitl;
    }

    public byte[] splitePhoto(byte[] data, int splitePhotoWidth, int splitePhotoHeight){
        // The output buffer is reallocated only when the requested size differs from the static
        // split size fields.
        if(TranferYUVUtil.splitePhotoHeight != splitePhotoHeight || TranferYUVUtil.splitePhotoWidth != splitePhotoWidth){
            yuvSpliteDataBuffer = ByteBuffer.allocateDirect((splitePhotoWidth * splitePhotoHeight * 3) >> 1);
        }
        ((Buffer) yuvDataBuffer).rewind();
        // Rewinding first makes every frame start at index 0. The data must fit the frame buffer,
        // or put throws BufferOverflowException.
        yuvDataBuffer.put(data);
        spliteYUV(yuvSpliteDataBuffer, yuvDataBuffer, splitePhotoWidth, splitePhotoHeight, imageWidth, imageHeight);
        return bytesOf(yuvSpliteDataBuffer);
    }


    public byte[] ratateYUVDegree90(byte[] data) {
        ((Buffer) yuvDataBuffer).rewind();
        yuvDataBuffer.put(data);
        // The native call gets only the shared buffer, so the rotated frame is copied out of it.
        tranferYUV(yuvDataBuffer, imageWidth, imageHeight, 90);
        return bytesOf(yuvDataBuffer);
    }

    public byte[] ratateYUVDegree270(byte[] data) throws IllegalArgumentException {
        ((Buffer) yuvDataBuffer).rewind();
        yuvDataBuffer.put(data);
        tranferYUV(yuvDataBuffer, imageWidth, imageHeight, 270);
        return bytesOf(yuvDataBuffer);
    }

    // A direct buffer has no array on the JVM, and on Android its array starts at arrayOffset().
    private static byte[] bytesOf(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.capacity()];
        ((Buffer) buffer).rewind();
        buffer.get(bytes);
        return bytes;
    }

    /**
     *
     * 旋转图片
     *
     * @param buffer 图片数据
     * @param imageWidth 图片数据宽度
     * @param imageHeight 图片数据高度
     * @param degree 旋转角度
     */
    private native void tranferYUV(Object buffer, int imageWidth, int imageHeight, int degree);

    /**
     *
     * 分割图片
     *
     * @param photoBuffer 图片数据
     * @param imageBuffer 源图片数据
     * @param splitePhotoWidth 分割图片数据宽度
     * @param splitePhotoHeight 分割图片数据高度
     * @param imageWidth 源图片数据宽度
     * @param imageHeight 源图片数据高度
     *
     */
    private native void spliteYUV(Object photoBuffer, Object imageBuffer, int splitePhotoWidth, int splitePhotoHeight, int imageWidth, int imageHeight);
}

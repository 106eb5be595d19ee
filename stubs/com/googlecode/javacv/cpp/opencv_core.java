/* SKELETON: frame recorder replacement (helper fills). */
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_core {
    public static final int IPL_DEPTH_8U = 8;

    public static class IplImage {
        public static IplImage create(int width, int height, int depth, int channels) {
            return new IplImage();
        }

        public ByteBuffer getByteBuffer() {
            return null;
        }
    }
}

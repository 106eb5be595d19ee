/*
 * Replacement for the old javacv opencv_core image (com.googlecode.javacv.cpp) that PreviewActivity calls:
 * an image is a direct buffer of width * height * channels * depth/8 bytes.
 */
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_core {
    public static final int IPL_DEPTH_8U = 8;

    public static class IplImage {
        private final int width, height, channels;
        private final ByteBuffer data;

        private IplImage(int width, int height, int depth, int channels) {
            this.width = width;
            this.height = height;
            this.channels = channels;
            data = ByteBuffer.allocateDirect(width * height * channels * depth / 8);
        }

        public static IplImage create(int width, int height, int depth, int channels) {
            return new IplImage(width, height, depth, channels);
        }

        /** A new view of the data at position 0, so each put writes a frame from the start. */
        public ByteBuffer getByteBuffer() {
            return data.duplicate();
        }

        public int width() { return width; }
        public int height() { return height; }
        public int nChannels() { return channels; }
    }
}

/* SKELETON: frame recorder replacement (helper fills). */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import java.nio.Buffer;

public class FFmpegFrameRecorder extends FrameRecorder {
    public FFmpegFrameRecorder(String filename, int imageWidth, int imageHeight, int audioChannels) {
    }

    public void setFormat(String format) { }
    public void setSampleRate(int sampleRate) { }
    public void setFrameRate(double frameRate) { }
    public void setVideoBitrate(int videoBitrate) { }
    public void setVideoOption(String key, String value) { }
    public void setVideoCodec(int videoCodec) { }
    public void setTimestamp(long timestamp) { }
    public void start() throws Exception { }
    public boolean record(IplImage image) throws Exception { return true; }
    public boolean record(Buffer... samples) throws Exception { return true; }
    public void stop() throws Exception { }
    public void release() throws Exception { }
}

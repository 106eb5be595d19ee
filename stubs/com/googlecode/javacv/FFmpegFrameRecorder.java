/*
 * Replacement for the old javacv FFmpegFrameRecorder (com.googlecode.javacv) that PreviewActivity calls:
 * hands on to the served org.bytedeco javacv FFmpegFrameRecorder. A 2-channel 8-bit image of w x h holds
 * an NV21 frame of w x h; codec ids are the old library's (28 = H.264); samples are 16-bit PCM.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import org.bytedeco.javacv.Frame;

import java.nio.Buffer;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_NONE;
import static org.bytedeco.ffmpeg.global.avutil.AV_PIX_FMT_NV21;

public class FFmpegFrameRecorder extends FrameRecorder {
    private static final int OLD_CODEC_ID_H264 = 28;
    private final org.bytedeco.javacv.FFmpegFrameRecorder r;

    public FFmpegFrameRecorder(String filename, int imageWidth, int imageHeight, int audioChannels) {
        r = new org.bytedeco.javacv.FFmpegFrameRecorder(filename, imageWidth, imageHeight, audioChannels);
    }

    public void setFormat(String format) { r.setFormat(format); }
    public void setSampleRate(int sampleRate) { r.setSampleRate(sampleRate); }
    public void setFrameRate(double frameRate) { r.setFrameRate(frameRate); }
    public void setVideoBitrate(int videoBitrate) { r.setVideoBitrate(videoBitrate); }
    public void setVideoOption(String key, String value) { r.setVideoOption(key, value); }

    public void setVideoCodec(int videoCodec) {
        r.setVideoCodec(videoCodec == OLD_CODEC_ID_H264 ? AV_CODEC_ID_H264 : videoCodec);
    }

    /** Frames that come faster than the frame rate keep the next frame number, so no time stamp repeats. */
    public void setTimestamp(long timestamp) {
        if (timestamp > r.getTimestamp()) r.setTimestamp(timestamp);
    }

    public void start() throws Exception {
        try { r.start(); } catch (org.bytedeco.javacv.FrameRecorder.Exception e) { throw wrap(e); }
    }

    public boolean record(IplImage image) throws Exception {
        int w = image.width(), c = image.nChannels();
        try {
            return r.recordImage(w, image.height(), Frame.DEPTH_UBYTE, c, c == 2 ? w : w * c,
                    c == 2 ? AV_PIX_FMT_NV21 : AV_PIX_FMT_NONE, image.getByteBuffer());
        } catch (org.bytedeco.javacv.FrameRecorder.Exception e) { throw wrap(e); }
    }

    public boolean record(Buffer... samples) throws Exception {
        try { return r.recordSamples(samples); } catch (org.bytedeco.javacv.FrameRecorder.Exception e) { throw wrap(e); }
    }

    public void stop() throws Exception {
        try { r.stop(); } catch (org.bytedeco.javacv.FrameRecorder.Exception e) { throw wrap(e); }
    }

    public void release() throws Exception {
        try { r.release(); } catch (org.bytedeco.javacv.FrameRecorder.Exception e) { throw wrap(e); }
    }

    private static Exception wrap(org.bytedeco.javacv.FrameRecorder.Exception e) {
        return new Exception(e.getMessage(), e);
    }
}

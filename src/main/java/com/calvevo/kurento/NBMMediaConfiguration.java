/* SKELETON (helper fills). */
package com.calvevo.kurento;

public class NBMMediaConfiguration {
    public enum NBMRendererType {NATIVE, OPENGLES}

    public enum NBMAudioCodec {OPUS, ISAC}

    public enum NBMVideoCodec {VP8, VP9, H264}

    public enum NBMCameraPosition {ANY, BACK, FRONT}

    public static class NBMVideoFormat {
        public NBMVideoFormat(int width, int height, int imageFormat, double frameRate) {
        }
    }

    public NBMMediaConfiguration(NBMRendererType rendererType, NBMAudioCodec audioCodec, int audioBandwidth,
                                 NBMVideoCodec videoCodec, int videoBandwidth, NBMVideoFormat receiverVideoFormat,
                                 NBMCameraPosition cameraPosition) {
    }
}

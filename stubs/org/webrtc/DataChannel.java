/*
 * Stand-in for WebRTC's DataChannel (a native media engine can't be had here): a named channel and
 * the buffers sent over it. The stand-in opens no data channels.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public final String label;

    public DataChannel(String label) {
        this.label = label;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }
}

/*
 * Stand-in for WebRTC's MediaStream (a native media engine can't be had here): a labelled audio and
 * video stream whose tracks can be switched off and on. No media flows through it.
 */
package org.webrtc;

public class MediaStream {
    public final String label;
    private volatile boolean enabled = true;

    public MediaStream(String label) {
        this.label = label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "MediaStream[" + label + (enabled ? "]" : ", off]");
    }
}

/*
 * Stand-in for WebRTC's RendererCommon (a native media engine can't be had here): renderer events
 * and the scaling types.
 */
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {
    }

    public enum ScalingType {SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED}
}

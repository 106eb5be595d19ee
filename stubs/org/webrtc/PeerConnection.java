/* SKELETON: WebRTC stand-in (helper fills). */
package org.webrtc;

public class PeerConnection {
    public enum IceConnectionState {NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED}
}

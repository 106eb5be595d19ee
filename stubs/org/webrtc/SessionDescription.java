/*
 * Stand-in for WebRTC's SessionDescription (a native media engine can't be had here): an offer or
 * answer and its SDP text.
 */
package org.webrtc;

public class SessionDescription {
    public enum Type {OFFER, PRANSWER, ANSWER}

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}

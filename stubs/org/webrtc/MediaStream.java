/* SKELETON: WebRTC stand-in (helper fills). */
package org.webrtc;

public class MediaStream {
}

/* SKELETON: WebRTC stand-in (helper fills). */
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return null;
    }
}

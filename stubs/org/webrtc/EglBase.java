/*
 * Stand-in for WebRTC's EglBase (a native media engine can't be had here): the shared rendering
 * context that renderers are initialised with. No GL is used; the context only has to exist.
 */
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /** Frees the context; there is nothing to free here. */
    public void release() {
    }
}

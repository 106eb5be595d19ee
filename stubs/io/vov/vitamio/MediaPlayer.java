/* SKELETON: player stand-in (helper fills). */
package io.vov.vitamio;

public class MediaPlayer {
    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public void setPlaybackSpeed(float speed) {
    }
}

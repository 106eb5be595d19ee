/*
 * Stand-in for Vitamio's MediaPlayer (a native media player that can't be had here): wraps the
 * android.media.MediaPlayer that io.vov.vitamio.widget.VideoView plays with, and declares the
 * listener interfaces the VideoView reports through.
 */
package io.vov.vitamio;

import android.media.PlaybackParams;

public class MediaPlayer {
    private final android.media.MediaPlayer player;

    public MediaPlayer(android.media.MediaPlayer player) {
        this.player = player;
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    /** Playback rate, 1.0 being normal speed. */
    public void setPlaybackSpeed(float speed) {
        player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }
}

/* SKELETON: player stand-in (helper fills). */
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends SurfaceView {
    public VideoView(Context context) {
        super(context);
    }

    public void setBufferSize(int bufSize) { }
    public void setVideoURI(Uri uri) { }
    public void start() { }
    public boolean isPlaying() { return false; }
    public long getCurrentPosition() { return 0; }
    public void setMediaController(MediaController controller) { }
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) { }
    public void setOnErrorListener(MediaPlayer.OnErrorListener l) { }
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) { }
}

/*
 * Stand-in for Vitamio's VideoView (a native media player that can't be had here): a SurfaceView
 * that plays a uri with android.media.MediaPlayer and reports prepared, completion and error to the
 * io.vov.vitamio listeners with an io.vov.vitamio.MediaPlayer wrapping the player. It keeps the
 * video's aspect ratio inside the size it is given, and plays nothing more once taken off its window.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends SurfaceView implements SurfaceHolder.Callback {
    private android.media.MediaPlayer mPlayer;
    private boolean mPrepared;
    private boolean mStartWanted;
    private boolean mSurfaceReady;
    private boolean mGone;
    private MediaPlayer.OnCompletionListener mOnCompletion;
    private MediaPlayer.OnErrorListener mOnError;
    private MediaPlayer.OnPreparedListener mOnPrepared;

    public VideoView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /** The native player's read-ahead buffer in KB; android.media.MediaPlayer manages its own. */
    public void setBufferSize(int bufSize) {
    }

    /** Drops the current player and opens uri in a new one; it plays when prepared if start() was asked for. */
    public void setVideoURI(Uri uri) {
        release();
        if (mGone) return; // a view taken off its window plays nothing more
        final android.media.MediaPlayer player = new android.media.MediaPlayer();
        final MediaPlayer vp = new MediaPlayer(player);
        mPlayer = player;
        player.setOnPreparedListener(mp -> {
            mPrepared = true;
            if (mOnPrepared != null) mOnPrepared.onPrepared(vp);
            if (mStartWanted) mp.start();
        });
        player.setOnCompletionListener(mp -> {
            if (mOnCompletion != null) mOnCompletion.onCompletion(vp);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            mPrepared = false;
            return mOnError != null && mOnError.onError(vp, what, extra);
        });
        player.setOnVideoSizeChangedListener((mp, w, h) -> requestLayout());
        try {
            player.setDataSource(getContext(), uri);
            if (mSurfaceReady) player.setDisplay(getHolder());
            player.prepareAsync();
        } catch (Exception e) {
            // a uri that can't be opened is reported like a playback error
            release();
            if (mOnError != null) mOnError.onError(vp, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN,
                    android.media.MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /** Plays now if prepared, else as soon as the player is prepared. */
    public void start() {
        mStartWanted = true;
        if (mPlayer != null && mPrepared) mPlayer.start();
    }

    public boolean isPlaying() {
        return mPlayer != null && mPrepared && mPlayer.isPlaying();
    }

    /** Position in ms, 0 while nothing is prepared. */
    public long getCurrentPosition() {
        return mPlayer != null && mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    /** The stand-in controller has no controls to bind. */
    public void setMediaController(MediaController controller) {
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletion = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mOnError = l;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPrepared = l;
    }

    private void release() {
        if (mPlayer != null) mPlayer.release();
        mPlayer = null;
        mPrepared = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mGone = true;
        release();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(0, widthMeasureSpec), h = getDefaultSize(0, heightMeasureSpec);
        int vw = mPrepared ? mPlayer.getVideoWidth() : 0, vh = mPrepared ? mPlayer.getVideoHeight() : 0;
        if (vw > 0 && vh > 0) {
            if (vw * h > w * vh) h = w * vh / vw; else w = h * vw / vh;
        }
        setMeasuredDimension(w, h);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mPlayer != null) mPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        release();
    }
}

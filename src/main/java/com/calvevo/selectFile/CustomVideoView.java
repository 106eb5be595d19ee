package com.calvevo.selectFile;

import android.content.Context;

import io.vov.vitamio.widget.VideoView;

/**
 * The player view of VideoActivity: unlike a VideoView, which shrinks to the video's aspect ratio,
 * it fills the 4:3 box it is given.
 */
public class CustomVideoView extends VideoView {
    public CustomVideoView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}

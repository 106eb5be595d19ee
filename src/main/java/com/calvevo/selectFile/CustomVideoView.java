/* SKELETON (helper fills). */
package com.calvevo.selectFile;

import android.content.Context;

import io.vov.vitamio.widget.VideoView;

public class CustomVideoView extends VideoView {
    public CustomVideoView(Context context) {
        super(context);
    }
}

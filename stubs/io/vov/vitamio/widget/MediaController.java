/*
 * Stand-in for Vitamio's MediaController (a native media player's control bar that can't be had here):
 * a plain, empty view that a VideoView holds; the callers only attach it and hide it.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class MediaController extends FrameLayout {
    public MediaController(Context context) {
        super(context);
    }
}

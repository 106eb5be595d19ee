/*
 * Stand-in for the Vitamio player library's entry class (a native media player that can't be had here):
 * the player stand-in in io.vov.vitamio plays through android.media.MediaPlayer, which needs no set-up.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
    /** Whether the player is ready to use; always, since android.media.MediaPlayer needs no native libraries unpacked. */
    public static boolean isInitialized(Context context) {
        return true;
    }
}

/*
 * Declares two compile-time int interval constants, 12 and 5.
 */
package com.calvevo.selectFile;

public class Constants {
    public final static int ONLINE_TV_PLAY_TRY_INTERVAL

            = 12;

    public final static int ONLINE_TV_CHECK_STUCK_INTERVAL
            = 5;
}

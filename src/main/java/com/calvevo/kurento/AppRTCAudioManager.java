/* SKELETON (helper fills). */
package com.calvevo.kurento;

import android.content.Context;

public class AppRTCAudioManager {
    public static AppRTCAudioManager create(Context context, Runnable deviceStateChangeListener) {
        return new AppRTCAudioManager();
    }

    public void init() {
    }

    public void close() {
    }
}

package com.calvevo.kurento;

import android.content.Context;
import android.media.AudioManager;

/**
 * Puts the device's audio into call mode on the loudspeaker for the time of a call (init) and gives
 * back the mode and speaker setting it found (close). The listener hears of each change of the
 * audio device.
 */
public class AppRTCAudioManager {
    private final AudioManager audioManager;
    private final Runnable onDeviceStateChange;
    private boolean initialized;
    private int savedMode;
    private boolean savedSpeakerphone;

    private AppRTCAudioManager(Context context, Runnable deviceStateChangeListener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        onDeviceStateChange = deviceStateChangeListener;
    }

    public static AppRTCAudioManager create(Context context, Runnable deviceStateChangeListener) {
        return new AppRTCAudioManager(context, deviceStateChangeListener);
    }

    public void init() {
        if (initialized) {
            return;
        }
        savedMode = audioManager.getMode();
        savedSpeakerphone = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
        initialized = true;
        onDeviceStateChange.run();
    }

    public void close() {
        if (!initialized) {
            return;
        }
        audioManager.setSpeakerphoneOn(savedSpeakerphone);
        audioManager.setMode(savedMode);
        initialized = false;
        onDeviceStateChange.run();
    }
}

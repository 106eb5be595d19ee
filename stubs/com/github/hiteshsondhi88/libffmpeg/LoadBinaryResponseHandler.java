/* Replacement for the ffmpeg-runner library (com.github.hiteshsondhi88.libffmpeg): see FFmpeg. */
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}

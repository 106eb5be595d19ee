/*
 * Response handler for ffmpeg commands that ignores success and failure messages and hands
 * progress messages to the base handler.
 */
package com.calvevo.selectFile.interfaces;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;

public class CompressVideoListener extends ExecuteBinaryResponseHandler {

    @Override
    public void onSuccess(String message) {

    }

    @Override
    public void onProgress(String message) {
        super.onProgress(message);
    }

    @Override
    public void onFailure(String message) {

    }
}

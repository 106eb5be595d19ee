/* Replacement for the ffmpeg-runner library (com.github.hiteshsondhi88.libffmpeg): see FFmpeg. */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}

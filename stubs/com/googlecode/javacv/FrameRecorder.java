/*
 * Replacement for the old javacv frame recorder API (com.googlecode.javacv) that PreviewActivity calls:
 * its exception, wrapping the exception of the served org.bytedeco javacv recorder.
 */
package com.googlecode.javacv;

public abstract class FrameRecorder {
    public static class Exception extends java.lang.Exception {
        public Exception(String message, Throwable cause) {
            super(message, cause);
        }
    }
}

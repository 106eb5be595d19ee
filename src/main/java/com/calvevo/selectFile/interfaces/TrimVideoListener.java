/*
 * Callback for a trim: its start, its finish with a path, and its cancellation.
 */
package com.calvevo.selectFile.interfaces;

public interface TrimVideoListener {
    void onStartTrim();
    void onFinishTrim(String path);
    void onCancel();
}

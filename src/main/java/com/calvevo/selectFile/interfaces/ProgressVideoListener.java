/*
 * One-method callback that receives a progress update as two ints and a float length.
 */
package com.calvevo.selectFile.interfaces;

public interface ProgressVideoListener {
    void updateProgress(int frameInSeconds,int mTotalDuration,float videoLength);
}

/*
 * Replacement for the nubomedia utilities' LooperExecutor (fi.vtt.nubomedia.utilitiesandroid): one
 * thread with a Looper that runs the given work in order, from requestStart until requestStop (work
 * already given still runs).
 */
package fi.vtt.nubomedia.utilitiesandroid;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

public class LooperExecutor {
    private HandlerThread thread;
    private Handler handler;

    public synchronized void requestStart() {
        if (thread == null) {
            thread = new HandlerThread("LooperExecutor");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    public synchronized void requestStop() {
        if (thread != null) {
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }

    public synchronized void execute(Runnable command) {
        if (handler == null) {
            Log.w("LooperExecutor", "not running, work dropped");
        } else {
            handler.post(command);
        }
    }
}

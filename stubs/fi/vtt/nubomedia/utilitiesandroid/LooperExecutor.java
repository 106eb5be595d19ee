/* SKELETON: room client replacement (helper fills). */
package fi.vtt.nubomedia.utilitiesandroid;

public class LooperExecutor {
    public void requestStart() {
    }

    public void requestStop() {
    }

    public void execute(Runnable command) {
    }
}

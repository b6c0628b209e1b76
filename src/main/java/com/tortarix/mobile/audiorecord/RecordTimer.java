/*
 * Runnable meant for its own thread: it sleeps the given delay in milliseconds and calls the
 * callback, repeating until stopTimer is called or the thread is interrupted.
 */
package com.tortarix.mobile.audiorecord;

public class RecordTimer implements Runnable {

    public interface RecordTimerCallback {
        public void onTimerTick();
    }

    RecordTimerCallback callback;
    long delay;
    /**
     * Volatile so a stopTimer call from another thread is seen by the loop.
     */
    volatile boolean isTimerRunning = true;

    public RecordTimer(RecordTimerCallback callback, long delay) {
        this.callback = callback;
        this.delay = delay;
    }

    public void stopTimer() {
        isTimerRunning = false;
    }

    @Override
    public void run() {
        while (isTimerRunning) {
            try {
                Thread.sleep(delay);
                // Rechecked after sleeping so a stop during the sleep suppresses the pending tick.
                if (isTimerRunning)
                    callback.onTimerTick();
            } catch (InterruptedException e) {
                e.printStackTrace();
                isTimerRunning = false;
            }
        }
    }

    /**
     * Fires the callback at once on the caller's thread.
     */
    public void callCallback() {
        callback.onTimerTick();
    }

}

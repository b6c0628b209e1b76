/*
 * Polls the controller's replay progress from a dedicated thread. Stopping takes effect after the
 * current sleep, so at most about 100 ms after setRunning(false).
 */
package com.tortarix.mobile.audiorecord;

/**
 * Runs on its own thread while a take is replayed: updates the controller's replay progress every
 * 100 ms until setRunning(false).
 */
public class ReplayTimer implements Runnable {

    AudioRecordController controller;
    /**
     * Volatile so that the loop thread sees a stop written by another thread.
     */
    volatile boolean running = true;

    public ReplayTimer(AudioRecordController controller) {
        this.controller = controller;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        while (running) {
            controller.updateReplayProgress();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the loop the same way a stop would.
                running = false;
            }
        }
    }
}

/*
 * Callbacks for a recording's outcome: cancelled, done, or failed.
 */
package com.tortarix.mobile.audiorecord;

public interface AudioControllerListener {
    public void onRecordCancel();
    public void onRecordDone(String contentID, float duration);
    public void onRecordError(String msg);
}

/*
 * Shows or hides the record view of the controller that AudioRecordManager keeps for a given
 * activity; showing also returns that controller.
 */
package com.tortarix.mobile.audiorecord;

public class AudioHelper {

    public static AudioRecordController showAudioRecordInterface(IAudioableActivity activity) {
        AudioRecordController audioRecordController = AudioRecordManager.manager().getAudioRecordController(activity);
        audioRecordController.showRecordView();
        return audioRecordController;
    }

    public static void hideAudioRecordInterface(IAudioableActivity activity) {
        AudioRecordManager.manager().getAudioRecordController(activity).hideRecordView();
    }
}

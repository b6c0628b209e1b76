/*
 * Routes the audio record actions from Cordova. "record" must build its panel on the UI thread, so
 * it answers later through a listener that wraps the callback. "play" and "stop" hand off to the
 * shared manager and succeed at once. Any other action returns false, which Cordova reports as an
 * invalid action.
 */
package com.tortarix.mobile.audiorecord;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * "record" slides up the record panel and answers when the take is confirmed or cancelled;
 * "play" of a content id (args[0]) and "stop" go to AudioRecordManager, which reports through
 * the com.tortarix.audio_player event.
 */
public class AudioRecordPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("record")) {
            // The cast requires the hosting activity to implement IAudioableActivity; if it does
            // not, a ClassCastException is thrown before any panel is shown.
            final IAudioableActivity activity = (IAudioableActivity) cordova.getActivity();
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AudioRecordController controller = AudioHelper.showAudioRecordInterface(activity);
                    controller.setListener(new AudioControllerPluginContext(controller, callbackContext));
                }
            });
            // Returning true without calling the callback leaves the call pending until the
            // listener answers.
            return true;
        } else if (action.equals("play")) {
            AudioRecordManager.manager().playContent(args.getString(0));
            callbackContext.success();
            return true;
        } else if (action.equals("stop")) {
            AudioRecordManager.manager().stopPlayContent();
            callbackContext.success();
            return true;
        }
        return false;
    }
}

/*
 * Turns recording outcomes into replies on one Cordova callback. Cancel and done report success
 * with a JSON status, and errors report failure with the message. Only cancel also hides the
 * record view and clears the controller's listener.
 */
package com.tortarix.mobile.audiorecord;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioControllerPluginContext implements AudioControllerListener {

    CallbackContext callbackContext;
    AudioRecordController audioRecordController;

    public AudioControllerPluginContext(AudioRecordController audioRecordController, CallbackContext callbackContext) {
        this.audioRecordController = audioRecordController;
        this.callbackContext = callbackContext;
    }

    @Override
    public void onRecordCancel() {
        audioRecordController.hideRecordView();
        audioRecordController.clearListener();
        JSONObject resp = new JSONObject();
        try {
            resp.put("status", "cancel");
            this.callbackContext.success(resp);
        } catch (JSONException e) {
            e.printStackTrace();
            // Any failure to build the JSON is reported as the plain error string "JSONError".
            this.callbackContext.error("JSONError");
        }
    }

    @Override
    public void onRecordDone(String contentID, float duration) {
        JSONObject resp = new JSONObject();

        try {
            // The success body is {"status": "done", "audio": {"content_id": ..., "duration":
            // ...}}; the record view is left as it is.
            resp.put("status", "done");

            JSONObject audio = new JSONObject();
            audio.put("content_id", contentID);
            audio.put("duration", duration);

            resp.put("audio", audio);
            this.callbackContext.success(resp);
        } catch (JSONException e) {
            e.printStackTrace();
            this.callbackContext.error("JSONError");
        }
    }

    @Override
    public void onRecordError(String msg) {
        JSONObject object = new JSONObject();
        try {
            object.put("msg", msg);
            // The plain message string is the error result.
            this.callbackContext.error(msg);
        } catch (JSONException e) {
            e.printStackTrace();
            this.callbackContext.error("JSONError");
        }
    }
}

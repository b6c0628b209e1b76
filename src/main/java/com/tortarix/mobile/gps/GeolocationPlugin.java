/*
 * Answers "getLocation" from the running BackendService's location manager. The service, the
 * manager or the fix may each be null, and any null gives the error callback. Other actions return
 * false.
 */
package com.tortarix.mobile.gps;

import com.tortarix.mobile.backend.BackendService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "getLocation" (from geolocation.js) answers with the GPS helper's latest fix in
 * JBDLocationManager.asJSON form, or an error while there is no helper or no fix yet.
 */
public class GeolocationPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("getLocation")) {
			BackendService bs = BackendService.getService();
			LocationManagerInterface manager = bs == null ? null : bs.getLocationManager();
			JSONObject location = manager == null ? null : manager.getLatestJSONLocation();
			if (location == null) {
				callbackContext.error("暂时无法获取位置");
			} else {
				callbackContext.success(location);
			}
			// Returns true in both cases because the action was handled, even when the answer is
			// an error.
			return true;
		}
		return false;
	}
}

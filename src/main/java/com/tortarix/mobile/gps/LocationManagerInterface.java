/*
 * The location operations that BackendService exposes. GeolocationPlugin reads
 * getLatestJSONLocation, and BackendService calls stopAll and cancelRunningNotificaiton when it is
 * destroyed.
 */
package com.tortarix.mobile.gps;

import org.json.JSONObject;

public interface LocationManagerInterface {

	public boolean isAnyLocationRunning();

	public String getLatestLocation();

	public JSONObject getLatestJSONLocation();

	public void refreshRunningNotification();

	public void cancelRunningNotificaiton();

	public void stopAll();

	public JLocationKeeper getLocationKeeper();

	public void updateLocation();
}

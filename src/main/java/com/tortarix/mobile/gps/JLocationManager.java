/*
 * Holds the latest fix reported to it and the time it arrived, plus the system LocationManager
 * taken from the service. setLatestLocation records a fix with the current time, and
 * setLatestLocationWithoutTime records one with no time.
 */
package com.tortarix.mobile.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.tortarix.mobile.backend.BackendService;

import java.util.Date;

/**
 * Location source over Android's LocationManager: JLocationListener hands its fixes here.
 */
public class JLocationManager {

	public static String TAG = "JLocationListener";

	private final BackendService bs;
	private final LocationManager locationManager;
	private String latestProvider;
	private Location latestLocation;
	/**
	 * Null when the latest fix was stored without a time, which lets readers tell a fresh fix from
	 * a cached one.
	 */
	private Date locationUpdateTime;

	public JLocationManager(BackendService _bs) {
		bs = _bs;
		locationManager = (LocationManager) bs.getSystemService(Context.LOCATION_SERVICE);
	}

	public LocationManager getLocationManager() {
		return locationManager;
	}

	public BackendService getBs() {
		return bs;
	}

	public void setLatestLocation(String provider, Location location) {
		// The order matters: the delegate clears the time, so the new Date must be set after it.
		setLatestLocationWithoutTime(provider, location);
		locationUpdateTime = new Date();
	}

	/**
	 * A cached fix: it has no receipt time.
	 */
	public void setLatestLocationWithoutTime(String provider, Location location) {
		latestProvider = provider;
		latestLocation = location;
		locationUpdateTime = null;
		Log.e(TAG, String.format("latest location(%s): %s", latestProvider, latestLocation));
	}
}

/*
 * Stands in for the Baidu location SDK's BDLocation (com.baidu.location): one fix, made from an
 * Android Location. Coordinates are Android's as given (no bd09ll conversion). A network fix is
 * "wf" when its "networkLocationType" extra says "wifi", else "cl"; a GPS fix has no network type.
 */
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BDLocation {

	private final Location location;
	private final String networkLocationType;

	BDLocation(Location location) {
		this.location = location;
		if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			networkLocationType = null;
		} else {
			Bundle extras = location.getExtras();
			boolean wifi = extras != null && "wifi".equals(extras.getString("networkLocationType"));
			networkLocationType = wifi ? "wf" : "cl";
		}
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	public boolean hasAltitude() {
		return location.hasAltitude();
	}

	public double getAltitude() {
		return location.getAltitude();
	}

	public float getSpeed() {
		return location.getSpeed();
	}

	/** The fix time as the SDK gives it: "yyyy-MM-dd HH:mm:ss". */
	public String getTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(location.getTime()));
	}

	public String getNetworkLocationType() {
		return networkLocationType;
	}
}

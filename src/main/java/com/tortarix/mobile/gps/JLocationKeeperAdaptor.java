/*
 * Lets a caller decide, on each keeper pass, whether GPS should stay running.
 */
package com.tortarix.mobile.gps;

public interface JLocationKeeperAdaptor {
	public boolean shouleKeepGPS();
}

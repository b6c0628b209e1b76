/*
 * Stands in for the Baidu location SDK's LocationClientOption (com.baidu.location). LocationClient
 * reads openGps (off: network fixes only) and scanSpan (>= 1000 ms: a fix every scanSpan ms while
 * started); coorType and locationMode are kept as given.
 */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		/**
		 * The SDK's enum also has Battery_Saving and Device_Sensors; this stub defines only this
		 * one.
		 */
		Hight_Accuracy
	}

	boolean openGps;
	String coorType;
	int scanSpan;
	LocationMode locationMode;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setLocationMode(LocationMode locationMode) {
		this.locationMode = locationMode;
	}
}

/*
 * Bundles two version strings, the last ServerMonitor request data and a display-ready content
 * size, all set at construction and exposed only through getters.
 */
package com.tortarix.mobile.setting;

import com.tortarix.mobile.backend.ServerMonitor;

public class SettingData {
	String detailVersion;
	String majorVersion;
	ServerMonitor.RequestData requestData;
	String contentSize;

	public SettingData(String detailVersion, String majorVersion, ServerMonitor.RequestData requestData, String contentSize) {
		this.detailVersion = detailVersion;
		this.majorVersion = majorVersion;
		this.requestData = requestData;
		this.contentSize = contentSize;
	}

	public String getDetailVersion() {
		return detailVersion;
	}

	public String getMajorVersion() {
		return majorVersion;
	}

	public ServerMonitor.RequestData getRequestData() {
		return requestData;
	}

	public String getContentSize() {
		return contentSize;
	}
}

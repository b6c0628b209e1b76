/*
 * Static holder of the IM base URL; null until setBaseURL is called.
 */
package com.tortarix.mobile.notification;

/**
 * Base URL of the IM server (info.json im.host).
 */
public class Config {

	static String baseURL;

	public static void setBaseURL(String url) {
		baseURL = url;
	}

	public static String getBaseURL() {
		return baseURL;
	}
}

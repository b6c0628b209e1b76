/*
 * The one operation that bound clients can call on BackendService.
 */
package com.tortarix.mobile.backend;

public interface BackendServiceInterface {
	void installApk(String url);
}

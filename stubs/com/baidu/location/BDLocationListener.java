/*
 * Stands in for the Baidu location SDK's BDLocationListener (com.baidu.location): receives the
 * fixes a LocationClient delivers.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}

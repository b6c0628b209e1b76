/*
 * Stands in for the Baidu location SDK's LocationClient (com.baidu.location). It hands on to
 * Android's LocationManager: a locate takes the last known fix (GPS, else network) and delivers it
 * as a BDLocation to the listeners on the main thread. start() locates once, then every scanSpan
 * ms when the option's span is at least 1000; requestLocation() locates once more.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

	private final LocationManager locationManager;
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private volatile boolean started;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			if (started) {
				locate();
				if (option.scanSpan >= 1000) {
					handler.postDelayed(this, option.scanSpan);
				}
			}
		}
	};

	private final Runnable once = new Runnable() {
		@Override
		public void run() {
			if (started) {
				locate();
			}
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(scan);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
		handler.removeCallbacks(once);
	}

	public boolean isStarted() {
		return started;
	}

	/** 0: locating, 1: client not started, 2: no listener (the SDK's codes). */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		if (listeners.isEmpty()) {
			return 2;
		}
		handler.post(once);
		return 0;
	}

	private void locate() {
		Location fix = null;
		if (option.openGps) {
			fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (fix == null) {
			fix = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (fix != null) {
			BDLocation location = new BDLocation(fix);
			for (BDLocationListener listener : listeners) {
				listener.onReceiveLocation(location);
			}
		}
	}
}

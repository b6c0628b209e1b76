/*
 * Per-provider listener on the platform LocationManager that forwards each fix to its
 * JLocationManager and stops itself after a quiet period. start() registers for updates on the GPS
 * thread's Looper, then a one-second watchdog compares the current time with lastChecked and
 * removes the updates once the gap passes the timeout. Incoming fixes do not reset lastChecked;
 * only refresh() does, and it also restarts a stopped listener.
 */
package com.tortarix.mobile.gps;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * 	注意： 该LocationListener不是线程安全的，因此，如果在非looper线程上面进行可能会有麻烦
 */
public class JLocationListener implements LocationListener, Runnable {

	public static String TAG = "JLocationListener";
	/**
	 * Fifteen minutes in milliseconds: 1000 × 60 × 15 = 900000.
	 */
	public static long TIMEOUT = 1000L * 60L * 15L;
	
	
	private final JLocationManager manager;

	private boolean running;
	private String provider;

	private long lastChecked;
	private long timeout;
	
	
	public JLocationListener(JLocationManager m,String provide) {
		manager = m;
		running = false;
		provider = provide;
		lastChecked = System.currentTimeMillis();
		timeout = TIMEOUT;
	}
	
	public void refresh(){
		lastChecked = System.currentTimeMillis();
		start();
	}

	public boolean isRunning() {
		return running;
	}


	public void start() {

		// A second start while running does nothing; a disabled provider leaves running false, so
		// a later refresh tries again.
		if (!running) {

			try {
				
				Log.e(TAG, "start provide: " + provider);
				
				if (manager.getLocationManager().isProviderEnabled(provider)) {
					
					Log.e(TAG, "request provide: " + provider);
					
					// Updates arrive at most every 5000 ms or every 5 m of movement, delivered on
					// the GPS thread's Looper.
					manager.getLocationManager().requestLocationUpdates(provider, 5000L, 5f, this,
						manager.getBs().getGpsThread().getLooper());					
					
					Log.e(TAG, "request provide success: " + provider);
					
					//打开定时器
					lastChecked = System.currentTimeMillis();
					// The watchdog is scheduled only after a successful request, and each tick
					// schedules the next one a second later.
					manager.getBs().getScheduledExecutorService().schedule(this, 1, TimeUnit.SECONDS);

					running = true;
					
				}

			} catch (SecurityException e) {
				Log.e(TAG,String.format("GPS权限异常: %s", provider),e);
			}
		}
	}

	public void stop() {
		// The watchdog's next tick sees running false and stops rescheduling itself.
		manager.getLocationManager().removeUpdates(this);
		running = false;
	}

	/**
	 * 从Provider获取最近一次已知的位置
	 */
	public void fetchLatestLocation() {
		LocationManager lm = manager.getLocationManager();
		if(lm != null) {
			try {
				Location l = lm.getLastKnownLocation(provider);
				if(l != null ) {
					// A last-known fix is stored through setLatestLocationWithoutTime, while live
					// fixes go through setLatestLocation.
					manager.setLatestLocationWithoutTime(provider,l);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		if(running) {
			long now  = System.currentTimeMillis();
			long cost = (now - lastChecked);
			// Example: started at time t and never refreshed, the first tick after t + 900000 ms
			// removes the updates.
			if(cost > timeout) {
				Log.e(TAG,String.format("Provider: %s, Cast: %d, TIMEOUT",provider,cost));
				stop();
			} else {
				manager.getBs().getScheduledExecutorService().schedule(this, 1, TimeUnit.SECONDS);
			}
		}
	}
	

	@Override
	public void onLocationChanged(Location location) {
		Log.e(TAG,String.format("provider: %s, location: %s",provider,location.toString()));
		manager.setLatestLocation(provider, location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.e(TAG,String.format("Status changed[%s], status: %d",provider,status));
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.e(TAG,String.format("onProviderEnabled changed[%s]",provider));
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.e(TAG,String.format("onProviderDisabled changed[%s]",provider));
	}


}

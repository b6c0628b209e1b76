/*
 * An Android service that owns the background resources: a single-thread scheduler, a handler
 * thread for location work, and a location manager, which exists only when the info has
 * "gps_helper". onCreate publishes the instance in a static field, so plugins can reach it without
 * binding. onDestroy stops location, shuts down the scheduler and quits the thread. Bound clients
 * get a binder whose only call forwards APK installs onto the GPS thread.
 */
package com.tortarix.mobile.backend;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.tortarix.mobile.gps.JBDLocationManager;
import com.tortarix.mobile.gps.LocationManagerInterface;
import com.tortarix.mobile.pages.InfoLoader;
import com.tortarix.mobile.pages.processor.InstallAppProcessor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Keeps the GPS helper and the APK download running outside the activities.
 */
public class BackendService extends Service {

	/**
	 * Null until onCreate runs, so readers must check for null.
	 */
	public static BackendService globalService;

	private ScheduledExecutorService scheduledExecutorService;
	private HandlerThread gpsThread;
	private JBDLocationManager locationManager;
	private final BackendServiceBinder binder = new BackendServiceBinder(this);

	public static BackendService getService() {
		return globalService;
	}

	public ScheduledExecutorService getScheduledExecutorService() {
		return scheduledExecutorService;
	}

	public HandlerThread getGpsThread() {
		return gpsThread;
	}

	/**
	 * Null when the info has no "gps_helper" entry.
	 */
	public LocationManagerInterface getLocationManager() {
		return locationManager;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("BackendService", "OnCreate");
		globalService = this;
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		gpsThread = new HandlerThread("com.tortarix.backend.gps");
		gpsThread.start();
		if (InfoLoader.infoLoader().getInfo().has("gps_helper")) {
			locationManager = new JBDLocationManager(this);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks Android to recreate the service if it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		Log.d("BackendService", "OnDestroy");
		if (locationManager != null) {
			locationManager.stopAll();
			locationManager.cancelRunningNotificaiton();
		}
		// shutdownNow interrupts running tasks and drops the queued ones.
		scheduledExecutorService.shutdownNow();
		gpsThread.quit();
		super.onDestroy();
	}

	/**
	 * Runs on the GPS thread's looper, so the download's toast has a looper to show on.
	 */
	public void installApk(String url) {
		new Handler(gpsThread.getLooper()).post(new InstallAppProcessor.InstallApkDownloadAndInstall(url));
	}

	public static class BackendServiceBinder extends Binder implements BackendServiceInterface {
		private final BackendService service;

		BackendServiceBinder(BackendService service) {
			this.service = service;
		}

		/**
		 * Works only for a binder in the same process; any other IBinder gives null.
		 */
		public static BackendServiceInterface asInterface(IBinder iBinder) {
			return iBinder instanceof BackendServiceInterface ? (BackendServiceInterface) iBinder : null;
		}

		@Override
		public void installApk(String url) {
			service.installApk(url);
		}
	}
}

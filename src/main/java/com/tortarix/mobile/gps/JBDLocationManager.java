/*
 * Location manager built on the SDK's LocationClient, which pushes fixes into onReceiveLocation;
 * the latest fix is cached in currentLocation and read back as JSON by getLatestJSONLocation. The
 * constructor schedules a JLocationKeeper two seconds out, and that keeper later starts or stops
 * the client and refreshes the ongoing notification. A fix whose network type is "wf" is only used
 * to fill an empty cache. When the info document has a force_debug key, each accepted fix is also
 * appended to a log file on external storage.
 */
package com.tortarix.mobile.gps;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tortarix.mobile.backend.BackendService;
import com.tortarix.mobile.pages.InfoLoader;
import com.tortarix.mobile.util.PackageHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JBDLocationManager  implements LocationManagerInterface , BDLocationListener {

	public static String TAG = "JLocationListener";
	public static int LocationNotificaitonID = 34661;
	
	private final BackendService bs;
	
	private final JLocationKeeper locationKeeper;
	private final PackageHelper packageHelper;
	private final NotificationCompat.Builder mBuilder;
	private final SimpleDateFormat dateformat;
	private boolean running;
	private BDLocation currentLocation;
	private final LocationClient locationClient;
	private final NotificationManager mNotificationManager;
	
	private  Date locationUpdateTime;
	
	public JBDLocationManager(BackendService _bs) {
		
		bs = _bs;
		locationKeeper = new JLocationKeeper(this);
		// The keeper is scheduled before the remaining fields are assigned, so it depends on the
		// two-second delay to find locationClient and the builder ready.
		bs.getScheduledExecutorService().schedule(locationKeeper, 2, TimeUnit.SECONDS);
		
		packageHelper = new PackageHelper(bs);
		mBuilder = new NotificationCompat.Builder(BackendService.getService());
		mBuilder.setContentTitle("GPS辅助运行中");
		mBuilder.setContentText("");
		mBuilder.setSmallIcon(packageHelper.drawable("icon"));
		
		dateformat = new SimpleDateFormat("HH时mm分ss秒 yyyy年MM月dd日  E");
		
		running = false;
		currentLocation = null;
		
		locationClient = new LocationClient(bs);
		locationClient.registerLocationListener(this);
		
		mNotificationManager = (NotificationManager) bs.getSystemService(Context.NOTIFICATION_SERVICE);
		
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		// A scan span of 5000 milliseconds asks the started client for a repeating fix every five
		// seconds.
		option.setScanSpan(5000);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		
		locationClient.setLocOption(option);
		
		locationUpdateTime = null;
		
	}
	
	
	
	@Override
	public boolean isAnyLocationRunning() {
		// Reports only whether the client has been started, not whether any fix has arrived.
		return locationClient.isStarted();
	}

	@Override
	public String getLatestLocation() {
		JSONObject resp = getLatestJSONLocation();
		return resp == null ? null : resp.toString();
	}

	@Override
	public JSONObject getLatestJSONLocation() {
		
		JSONObject object = null;
		
		// Starting the client here is how the keeper turns location on; it calls getLatestLocation
		// when nothing is running.
		if(!locationClient.isStarted()) {
			locationClient.start();
		}
		
		try{
			
			int respCode = locationClient.requestLocation();
			
			Log.e(TAG, String.format("百度地图(requestLocation): %d ", respCode));
			
			// The request's result is not awaited; the fix last cached by onReceiveLocation is
			// returned, or null before any fix has arrived.
			BDLocation location = currentLocation;
			if (location != null) {
				object = asJSON(location);
			} 
		} catch(Exception e) {
			Log.e(TAG, "getLatestLocationError", e);
		}
		return object;
	}

	
	/**
	 * Accuracy is always 0.0 and locationType falls back to "gps" when the network type is null.
	 * Android's JSONObject removes a key that is put with null, so heading is absent, and so is
	 * altitude when the fix has none. A JSONException makes the result null.
	 */
	public static JSONObject asJSON(BDLocation loc) {
	        JSONObject o = new JSONObject();
	        try {
	            o.put("latitude", loc.getLatitude());
	            o.put("longitude", loc.getLongitude());
	            o.put("altitude", (loc.hasAltitude() ? loc.getAltitude() : null));
	            o.put("accuracy", 0.0);
	            o.put("heading", null);
	            o.put("velocity", loc.getSpeed());
	            o.put("timestamp", loc.getTime());
			if(loc.getNetworkLocationType() == null){
				o.put("locationType", "gps");
			} else {
				o.put("locationType",loc.getNetworkLocationType());
			}
	        } catch (JSONException e) {
	            e.printStackTrace();
	            o = null;
	        }
	        return o;
	    }
	
	/**
	 * Has the same fields as asJSON except locationType, and is used here for log text; it returns
	 * an empty string if serialization fails.
	 */
	public static String stringify(BDLocation loc) {
        JSONObject o = new JSONObject();
        String s;
        try {
            o.put("latitude", loc.getLatitude());
            o.put("longitude", loc.getLongitude());
            o.put("altitude", (loc.hasAltitude() ? loc.getAltitude() : null));
            o.put("accuracy", 0.0);
            o.put("heading", null);
            o.put("velocity", loc.getSpeed());
            o.put("timestamp", loc.getTime());
            s = o.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            s = "";
        }
        return s;
    }

	@Override
	public void refreshRunningNotification() {
		// Shows the time of the last accepted fix, or a cached-location note when a fix exists
		// without a time, or an unknown-time note when there is no fix; reusing the same ID
		// replaces the earlier notification.
		if(currentLocation != null) {
			if(locationUpdateTime != null) {
				mBuilder.setContentText(String.format("更新时间: %s", dateformat.format(locationUpdateTime)));
			} else {
				mBuilder.setContentText("位置来自缓存");
			}
		}else {
			mBuilder.setContentText("更新时间: 未知");
		}
		mNotificationManager.notify(LocationNotificaitonID, mBuilder.build());
	}

	@Override
	public void cancelRunningNotificaiton() {
		mNotificationManager.cancel(LocationNotificaitonID);
	}

	@Override
	public void stopAll() {
		locationClient.stop();
	}

	@Override
	public JLocationKeeper getLocationKeeper() {
		return locationKeeper;
	}

	@Override
	public void onReceiveLocation(BDLocation bdLocation) {
		if(bdLocation != null) {
			
			// Ignore wf type
			String networkLocationType = bdLocation.getNetworkLocationType();
			// A "wf" fix is dropped whenever a fix is already cached, so it can fill an empty
			// cache but never replace a fix; a null network type is always accepted.
			if(networkLocationType != null && networkLocationType.equals("wf")) {
				if (currentLocation != null) {
					return;
				} 
			} 
			
			// The update time is taken when the fix is received, not from the fix itself.
			locationUpdateTime = new Date();
			currentLocation = bdLocation;
			
			final JSONObject info = InfoLoader.infoLoader().getInfo();
			// The mere presence of the force_debug key turns on file logging, whatever its value.
			if (info.has("force_debug")) {
				final String msg = String.format("BD(%s) onReceiveLocation: %s, time: %s\r\n", bdLocation.getNetworkLocationType(), stringify(bdLocation),dateformat.format(locationUpdateTime));
				// The file write goes to the backend executor instead of running in the callback;
				// the stream opens in append mode, so t.log keeps growing across fixes.
				BackendService.getService().getScheduledExecutorService().execute(new Runnable() {
					
					@Override
					public void run() {
						try (FileOutputStream fos = new FileOutputStream(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/t.log"),true)) {
							IOUtils.write(msg, fos,"utf-8");
							fos.flush();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
			
			Log.e(TAG, String.format("BD(%s) onReceiveLocation: %s", bdLocation.getNetworkLocationType(),stringify(bdLocation)));
			
		}
	}



	@Override
	public void updateLocation() {
		// Does nothing while the client is stopped; unlike getLatestJSONLocation, it never starts
		// the client.
		if (locationClient.isStarted()) {
			locationClient.requestLocation();
		}
	}

	
	
}

/*
 * Self-rescheduling task that turns a location manager on or off. On each pass it asks the
 * adaptor, or else checks whether this app's task is in front, to decide if GPS should run. If so,
 * it starts location with a toast through getLatestLocation and refreshes the notification; if
 * not, it stops location and cancels the notification. It reschedules itself every two seconds, or
 * every ten while the helper says GPS help is not needed.
 */
package com.tortarix.mobile.gps;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tortarix.mobile.backend.BackendService;
import com.tortarix.mobile.util.PackageHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class JLocationKeeper implements Runnable{

	public static String TAG = "JLocationListener";

	LocationManagerInterface jLocationManager;
	
	private final BackendService bs;
	private final PackageHelper packageHelper;
	private Handler handler;
	
	private JLocationKeeperAdaptor adaptor;
	
	public JLocationKeeper(LocationManagerInterface jLocationManager) {
		
		this.jLocationManager = jLocationManager;
		
		bs = BackendService.getService();
		packageHelper = new PackageHelper(bs);
		handler = null;
		
		adaptor = null;
		
	}
	
	public void setAdaptor(JLocationKeeperAdaptor adaptor) {
		this.adaptor = adaptor;
	}
	
	@Override
	public void run() {
		
		// JLocationHelper must be initialised first; while help is not needed, this only polls
		// every ten seconds and never touches the manager.
		if (!JLocationHelper.helper().isNeedGPSHelper()) {
			Log.e(TAG, "不需要启动GPS辅助");
			bs.getScheduledExecutorService().schedule(this, 10, TimeUnit.SECONDS);
			return;
		}
		
		// Waits in two-second steps for the GPS thread's Looper, because the toast Handler is
		// bound to it.
		if(bs.getGpsThread().getLooper() == null) {
			bs.getScheduledExecutorService().schedule(this, 2, TimeUnit.SECONDS);
		} else {
			
			// Created once; showToast dereferences handler, so it must not be called before this
			// point.
			if(handler == null ) {
				handler = new Handler(bs.getGpsThread().getLooper());
			}
			
			boolean keep = false;
			// An adaptor, when set, fully replaces the foreground-app check.
			if(adaptor != null) {
				keep = adaptor.shouleKeepGPS();
			} else {
				keep = isApplicationRunning();
			}
			
			if(keep) {
				// getLatestLocation is called for its side effect, which in JBDLocationManager is
				// starting the client; its return value is ignored.
				if(!jLocationManager.isAnyLocationRunning()) {
					showToast("启动GPS定位辅助");
					jLocationManager.getLatestLocation();
				}
				jLocationManager.refreshRunningNotification();
			} else {
				if(jLocationManager.isAnyLocationRunning()) {
					showToast("停止GPS定位辅助");
					jLocationManager.stopAll();
					jLocationManager.cancelRunningNotificaiton();
				} 
			}
			
			// A failed reschedule is printed and ends the polling chain.
			try {
				bs.getScheduledExecutorService().schedule(this, 2, TimeUnit.SECONDS);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public void showToast(final String msg) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(bs, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Compares the package of the top activity in the most recent task with this app's package; a
	 * missing piece, an empty name or a NullPointerException gives false.
	 */
	public boolean isApplicationRunning() {
		try {
			
			ActivityManager m = (ActivityManager) bs.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> list = m.getRunningTasks(1);
			if (list != null && !list.isEmpty()) {
				ActivityManager.RunningTaskInfo r = list.get(0);
				ComponentName cn = r.topActivity;
				if (cn != null) {
					String currentPackageName = cn.getPackageName();
					if (currentPackageName != null) {
						String thisPackageName = packageHelper.getPackageName();
						if (TextUtils.isEmpty(currentPackageName) || !currentPackageName.equals(thisPackageName))
							return false;
						return true;
					}
				}
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
		return false;
	}
}

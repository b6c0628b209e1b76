/*
 * A static holder for the dm host and for one reporter that posts the user name and device
 * details. setDm and initDeviceReporter must run first, because deviceReporter returns null until
 * init. reportUserName sends the request on the calling thread and logs any failure instead of
 * throwing it.
 */
package com.tortarix.mobile.util;

import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.tortarix.mobile.Application;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts {user_name, device} as JSON to <dm>/v1/mobile/devices/report.json.
 */
public class DeviceReporter {

	/**
	 * Shared by all reporters; while it is unset, the string concatenation makes the URL start
	 * with the text null.
	 */
	static String dm;
	static DeviceReporter reporter;

	String userName;

	public static void setDm(String dmHost) {
		dm = dmHost;
	}

	public static void initDeviceReporter() {
		reporter = new DeviceReporter();
	}

	public static DeviceReporter deviceReporter() {
		return reporter;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void reportUserName() {
		try {
			JSONObject device = new JSONObject();
			device.put("device_id", Settings.Secure.getString(Application.app.getContentResolver(), Settings.Secure.ANDROID_ID));
			device.put("model", Build.MODEL);
			device.put("manufacturer", Build.MANUFACTURER);
			device.put("os_version", Build.VERSION.RELEASE);
			device.put("app_version", Application.app.getPackageManager()
					.getPackageInfo(Application.app.getPackageName(), 0).versionName);
			JSONObject body = new JSONObject();
			// A null userName given to put removes the key, so the body then carries only device.
			body.put("user_name", userName);
			body.put("device", device);

			HttpPost post = new HttpPost(dm + "/v1/mobile/devices/report.json");
			post.setEntity(new StringEntity(body.toString(), "UTF-8"));
			post.setHeader("Content-Type", "application/json");
			HttpResponse response = new DefaultHttpClient().execute(post);
			// The status is only logged; a non-2xx answer is not treated as an error.
			Log.d("DeviceReporter", String.format("report %s: %d", userName, response.getStatusLine().getStatusCode()));
			// Consuming the body releases the response entity's resources.
			EntityUtils.consume(response.getEntity());
		} catch (Exception e) {
			Log.e("DeviceReporter", "上报设备失败", e);
		}
	}
}

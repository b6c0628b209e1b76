/*
 * Asks the server for the newest version on a background thread and, when it is newer, runs the
 * install action on the app's handler. Nothing happens when info has no dm entry. Every network,
 * parse or install error is only logged.
 */
package com.tortarix.mobile.update;

import android.util.Log;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.pages.InfoLoader;
import com.tortarix.mobile.pages.processor.InstallAppProcessor;
import com.tortarix.mobile.util.JSONReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Asks <dm>/v1/mobile/version.json ({version_code, version_name, url}) for the newest version and
 * offers its install when version_code is above the installed one.
 */
public class UpdateConfirmReceiver {

	public static void checkVersion(final Application app) {
		final String dm = JSONReader.readString(InfoLoader.infoLoader().getInfo(), "dm", null);
		if (dm == null) {
			return;
		}
		app.getAsyncProcessor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// A new client is made for each check, so it starts with an empty cookie store
					// and sends no session cookies.
					HttpResponse response = new DefaultHttpClient().execute(new HttpGet(dm + "/v1/mobile/version.json"));
					JSONObject version = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
					int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
					Log.d("UpdateConfirm", String.format("newest: %d, installed: %d", version.getInt("version_code"), installed));
					// Only a strictly higher code offers the install: server 13 against installed
					// 12 installs, while an equal 12 does nothing.
					if (version.getInt("version_code") > installed) {
						final JSONObject args = new JSONObject();
						args.put("url", version.getString("url"));
						app.getHandler().post(new Runnable() {
							@Override
							public void run() {
								try {
									// process is called directly instead of run, so a failure is
									// logged here with no retry dialog.
									new InstallAppProcessor(args).process();
								} catch (Exception e) {
									Log.e("UpdateConfirm", "升级异常", e);
								}
							}
						});
					}
				} catch (Exception e) {
					Log.e("UpdateConfirm", "检查版本失败", e);
				}
			}
		});
	}
}

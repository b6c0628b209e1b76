/*
 * Shows the offline cache's last check time and version and lets the user reload the cache.
 * onCreate renders a fresh report from OfflineAppManager and wires the reload row to
 * updateOfflineContent. That method runs the load on the app's async processor and reports
 * progress through a ProgressHUD. Progress callbacks and the network error path are each posted
 * back to the UI thread, where the HUD is updated and the report is re-rendered once loading ends.
 */
package com.tortarix.mobile.view.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.tortarix.mobile.Application;
import com.tortarix.mobile.offline.OfflineAppManager;
import com.tortarix.mobile.offline.OfflineReportData;
import com.tortarix.mobile.offline.PercentCallback;
import com.tortarix.mobile.util.PackageHelper;
import com.tortarix.mobile.view.ProgressHUD;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OfflineDetailActivity extends SherlockFragmentActivity {

	PackageHelper packageHelper;
	ProgressHUD progressHUD;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		packageHelper = new PackageHelper(this);
		this.setContentView(packageHelper.layout("offline"));
		getSupportActionBar().setTitle(packageHelper.string("offline_title"));
		getSupportActionBar().show();
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);

		OfflineReportData offlineReportData = OfflineAppManager.manager().generateOfflineReportData();
		updateViewByOffineReportData(offlineReportData);

		// Created before the reload listener is attached, because updateOfflineContent uses it on
		// every tap.
		progressHUD = ProgressHUD.create(this, "");
		LinearLayout linearLayout = (LinearLayout)findViewById(packageHelper.id("reload_offline"));
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateOfflineContent();
			}
		});
	}



	/**
	 * Rewrites both labels from a report; called once at creation and again after each finished
	 * reload.
	 */
	public void updateViewByOffineReportData(OfflineReportData offlineReportData){
		TextView lastCheckView = (TextView)findViewById(packageHelper.id("offline_last_check"));

		java.util.Date date= new java.util.Date(offlineReportData.getLastChecked());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		lastCheckView.setText(dateFormat.format(date));

		TextView versionView = (TextView)findViewById(packageHelper.id("offline_version"));
		// version is in seconds
		java.util.Date versionDate= new java.util.Date(offlineReportData.getVersion()*1000);
		// Date needs milliseconds, hence the factor of 1000 above; the version is shown as a
		// 14-digit yyyyMMddHHmmss string.
		SimpleDateFormat verionFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		versionView.setText(verionFormat.format(versionDate));
	}

	public void updateOfflineContent(){

		progressHUD.setMessage(packageHelper.stringText("load_cache"));
		progressHUD.show();
		final OfflineDetailActivity  activity = this;
		// The load runs off the UI thread; the HUD stays visible until either the -1 callback or
		// an IOException hides it.
		Application.app.getAsyncProcessor().execute(new Runnable() {
			public void run() {
				try {
					OfflineAppManager.manager().getWebAppLoader().processLoad(new PercentCallback(){
						@Override
						public void onPercent(final int value) {
							// Each callback is posted to the UI thread because it touches the HUD
							// and the views.
							OfflineDetailActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// -1 signals that loading has finished
										if (value != -1){
											// For example, a value of 512 shows as the load_cache
											// text followed by ": 512KB".
											activity.progressHUD.setMessage(String.format("%s: %dKB" , packageHelper.stringText("load_cache") , value));
											activity.progressHUD.show();
										}else{
											activity.progressHUD.hide();

											Toast.makeText(activity, packageHelper.stringText("load_cache_success"),Toast.LENGTH_LONG).show();

											updateViewByOffineReportData(OfflineAppManager.manager().generateOfflineReportData());

										}
									}catch (Exception e){
										e.printStackTrace();
									}


								}
							});

						}
					});
				} catch (final IOException e) {
					e.printStackTrace();
					// On a failed load the user gets the network_error toast and the HUD is
					// hidden; the report view is left unchanged.
					OfflineDetailActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {

								Toast.makeText(activity, packageHelper.stringText("network_error"),Toast.LENGTH_LONG).show();
								activity.progressHUD.hide();
							}catch (Exception e){
								e.printStackTrace();
							}
						}
					});


				}
			}
		});
	}

}

/*
 * Fills a settings screen from a SettingData snapshot: detail and major version, content size and,
 * when a server request was recorded, its response time and check time. Layout, strings and view
 * ids are all looked up by name through one PackageHelper created first in onCreate, and tapping
 * the offline row opens OfflineDetailActivity.
 */
package com.tortarix.mobile.view.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.tortarix.mobile.setting.SettingData;
import com.tortarix.mobile.setting.SettingDataFactory;
import com.tortarix.mobile.util.PackageHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainSettingActivity extends SherlockFragmentActivity {

	PackageHelper packageHelper;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be created before setContentView and every findViewById below, since each resource
		// id comes from it.
		packageHelper = new PackageHelper(this);
		this.setContentView(packageHelper.layout("tortarix_setting"));

		getSupportActionBar().setTitle(packageHelper.string("setting_title"));
		getSupportActionBar().show();
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayUseLogoEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);


		SettingDataFactory  factory  = new SettingDataFactory(packageHelper);
		SettingData data = factory.settingData();

		TextView detailVersionView = (TextView)findViewById(packageHelper.id("setting_detail_version"));
		detailVersionView.setText(data.getDetailVersion());

		TextView majorVersionView = (TextView)findViewById(packageHelper.id("setting_major_version"));
		majorVersionView.setText(data.getMajorVersion());

		// Without request data the two server views keep whatever text the layout gives them.
		if (data.getRequestData() != null){
			TextView serverRespView = (TextView)findViewById(packageHelper.id("setting_server_resp"));
			// getCost() is formatted with %d, so it must be an integral value; 120 is shown as
			// "120ms".
			serverRespView.setText(String.format("%dms" , data.getRequestData().getCost()));

			TextView serverRespCheckedView = (TextView)findViewById(packageHelper.id("setting_server_resp_checked"));

			// The check time is passed straight to Date, so it is treated as milliseconds since
			// the epoch and printed in the device's default time zone.
			java.util.Date date= new java.util.Date(data.getRequestData().getCheckAt());
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			serverRespCheckedView.setText(dateFormat.format(date));
		}

		TextView contentLengthView = (TextView)findViewById(packageHelper.id("setting_content_length"));
		contentLengthView.setText(data.getContentSize());

		// Captured as a final local so the anonymous listener can start the next screen from this
		// activity.
		final MainSettingActivity activity = this;

		LinearLayout linearLayout = (LinearLayout)findViewById(packageHelper.id("view_offline"));
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity,OfflineDetailActivity.class);
				activity.startActivity(i);
			}
		});

	}


}

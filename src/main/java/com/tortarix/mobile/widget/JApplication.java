/*
 * Starts ACRA crash reporting when the application process is created, using the reporting
 * settings declared on the class.
 */
package com.tortarix.mobile.widget;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "" ,
		formUri = "http://crashlog.example/v1/reports.json")
public class JApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
	}
}

/*
 * When its config has a path, loads that page in an UnvisiableStage at construction and finishes
 * that stage on logout; without a path it does nothing.
 */
package com.tortarix.mobile.widget;

import android.webkit.WebView;

import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.view.UnvisiableStage;

import org.json.JSONObject;

public class WebWidget extends WidgetItem{

	UnvisiableStage unvisiableStage;
	String sessionName = JSONReader.readString(args, "session_name", null);
	String path = JSONReader.readString(args, "path", null);

	public WebWidget(JSONObject args) {
		super(args);
		if (path != null) {
			unvisiableStage = new UnvisiableStage(args);
			unvisiableStage.startLoadingPage();
		}
	}


	@Override
	public void onWebViewFinished(WebView webView) {

	}

	@Override
	public void onAppLogout() {
		if (unvisiableStage != null) {
			unvisiableStage.realFinish();
		}
	}
}

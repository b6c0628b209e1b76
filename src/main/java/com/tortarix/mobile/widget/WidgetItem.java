/*
 * Base for widgets built from a JSON config: it keeps the config and its name, empty if missing,
 * and offers a menu button hook that does nothing by default. Subclasses must supply logout and
 * web-view-finished handlers.
 */
package com.tortarix.mobile.widget;

import android.webkit.WebView;

import com.actionbarsherlock.view.Menu;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.view.StageActivity;

import org.json.JSONObject;

public abstract class WidgetItem {

	String name ;
	JSONObject args;

	public String getName() {
		return name;
	}

	public WidgetItem (JSONObject args){
		this.name = JSONReader.readString(args , "name" , "");
		this.args = args;
	}

	public void generateMenuButton(StageActivity activity, Menu menu , JSONObject newBackButton) {

	}

	public abstract void onAppLogout();
	public abstract void onWebViewFinished (WebView webView);

}

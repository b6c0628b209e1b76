/*
 * Keeps the app's widgets in a map keyed by name, building each one by reflection from a JSON
 * config and forwarding menu, web view and logout calls to them. A config's type picks a class in
 * this package. After logout the map is emptied, so the next config update creates new instances.
 */
package com.tortarix.mobile.widget;

import android.webkit.WebView;

import com.actionbarsherlock.view.Menu;
import com.tortarix.mobile.Application;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.view.StageActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Manager {

	Application app = Application.app;
	HashMap<String ,WidgetItem> widgets = new HashMap<String ,WidgetItem>();

	public WidgetItem getWidgetItemNamed(String name){
		return widgets.get(name);
	}

	public WidgetItem loadFromConfig(JSONObject config){
		String type = JSONReader.readString(config , "type", "");
		// For example, type "IMWidget" resolves to com.tortarix.mobile.widget.IMWidget, which must
		// have a constructor taking a JSONObject; setAccessible lets a non-public one be used.
		String className = "com.tortarix.mobile.widget."+type;
		try {
			Class<WidgetItem> clazz = (Class<WidgetItem>) Class.forName(className);
			Constructor<WidgetItem> constructor = clazz.getDeclaredConstructor(JSONObject.class);
			constructor.setAccessible(true);
			return constructor.newInstance(config);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		// Any reflection failure is printed and yields null.
		return null;
	}

	public IMWidget getIMWidget(){
		// With several IM widgets, which one is returned depends on HashMap iteration order.
		for (WidgetItem widgetItem : widgets.values()){
			if (IMWidget.class.isInstance(widgetItem)){
				return (IMWidget)widgetItem;
			}
		}
		return null;
	}

	public void  updateWidgetByConfig(JSONArray configs){
		for(int i = 0 ; i < configs.length() ; i ++){
			try {
				JSONObject config = configs.getJSONObject(i);
				String name = JSONReader.readString(config, "name", null);
				// The first config for a name wins: later entries with that name are ignored, and
				// a failed load is not stored, so it is tried again on the next update.
				if ( name != null && !widgets.containsKey(name)){
					WidgetItem widgetItem = loadFromConfig(config);
					if (widgetItem != null){
						widgets.put(name , widgetItem);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	public void onMenuItemCreate(StageActivity activity,Menu menu, String from , JSONObject newBackButton){
		if (widgets.containsKey(from)){
			WidgetItem widgetItem = widgets.get(from);
			widgetItem.generateMenuButton(activity, menu, newBackButton);
		}
	}

	public void onTortarixWebViewInitialized(WebView webView){
		for (WidgetItem widgetItem : widgets.values()){
			widgetItem.onWebViewFinished(webView);
		}
	}

	public void appLogout(){
		for (WidgetItem widgetItem : widgets.values()){
			widgetItem.onAppLogout();
		}
		widgets.clear();
	}


}

/*
 * Lazily created singleton that loads the geolocation.js asset with its line breaks stripped, and
 * records whether the info document has a gps_helper key.
 */
package com.tortarix.mobile.gps;

import android.content.Context;

import com.tortarix.mobile.pages.InfoLoader;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class JLocationHelper {

	static JLocationHelper instance;
	
	private String geolocation = "";
	private boolean needGPSHelper = false;
	
	public boolean isNeedGPSHelper() {
		return needGPSHelper;
	}
	
	public String getGeolocation() {
		return geolocation;
	}
	
	public JLocationHelper(Context context) {
		
		try (InputStream in = context.getAssets().open("geolocation.js")) {
			geolocation = IOUtils.toString(in);
			geolocation = geolocation.replace("\r\n","").replace("\n","");
			// This flag is read only after the asset loads, so a missing asset leaves it false and
			// the script empty.
			needGPSHelper = InfoLoader.infoLoader().getInfo().has("gps_helper");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null until initLocationHelper has run; JLocationKeeper.run dereferences the result.
	 */
	public static JLocationHelper helper() {
		return instance;
	}
	
	public static void initLocationHelper(Context context) {
		// Later calls keep the first instance and ignore their context.
		if(instance == null) {
			instance =  new JLocationHelper(context);
		}
	}
	
}

/*
 * Delegates to the InfoLoader singleton on each call, so the result reflects whatever info that
 * loader holds at the time.
 */
package com.tortarix.mobile.plugins;

import com.tortarix.mobile.pages.InfoLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's info (assets/info.json), served to pages at /android/current_app.json.
 */
public class NebulaApp {

    public JSONObject info() throws JSONException {
        return InfoLoader.infoLoader().getInfo();
    }
}

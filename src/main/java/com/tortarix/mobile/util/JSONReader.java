/*
 * Null-tolerant readers for org.json values, each returning its default instead of throwing.
 */
package com.tortarix.mobile.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a value of a JSON object; a null object, a missing key or a JSON null gives the default.
 */
public class JSONReader {

    public static String readString(JSONObject object, String key, String defaultValue) {
        if (object == null || object.isNull(key)) {
            return defaultValue;
        }
        // optString turns other types into text; for example, the number 5 reads as "5".
        return object.optString(key, defaultValue);
    }

    public static int readInt(JSONObject object, String key, int defaultValue) {
        if (object == null || object.isNull(key)) {
            return defaultValue;
        }
        // optInt coerces numbers and numeric strings: "7" gives 7 and 7.9 gives 7, while anything
        // else gives the default.
        return object.optInt(key, defaultValue);
    }

    public static JSONObject readJSONObject(JSONObject object, String key, JSONObject defaultValue) {
        // A value of the wrong type also gives the default, because the opt call returns null for
        // it.
        if (object == null || object.optJSONObject(key) == null) {
            return defaultValue;
        }
        return object.optJSONObject(key);
    }

    public static JSONArray readJSONArray(JSONObject object, String key, JSONArray defaultValue) {
        if (object == null || object.optJSONArray(key) == null) {
            return defaultValue;
        }
        return object.optJSONArray(key);
    }
}

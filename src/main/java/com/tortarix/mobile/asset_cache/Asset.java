/*
 * Value object for one cached asset: a file name, the md5 it is checked against, and its text
 * source. It converts to and from org.json objects, and one decoder can fill in a missing source
 * from a name-to-source map.
 */
package com.tortarix.mobile.asset_cache;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Asset {

    String name;
    String md5;
    String source;

    public Asset(String name, String md5, String source) {
        this.name = name;
        this.md5 = md5;
        this.source = source;
    }

    /**
     * Returns the text after the last dot, so "app.min.js" gives "js"; a name with no dot returns
     * the whole name.
     */
    public String extName() {
        String[] names = name.split("\\.");
        return names[names.length - 1];
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", this.name);
        jsonObject.put("md5", this.md5);
        jsonObject.put("source", this.source);
        return jsonObject;
    }

    /**
     * Same as toJSONObject but without the source text.
     */
    public JSONObject toSimpleJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", this.name);
        jsonObject.put("md5", this.md5);
        return jsonObject;
    }

    /**
     * The getString calls throw JSONException if any of the three keys is missing.
     */
    public static Asset decodeFromJSON(JSONObject json) throws JSONException {
        String name = json.getString("name");
        String md5 = json.getString("md5");
        String source = json.getString("source");
        return new Asset(name, md5, source);
    }

    /**
     * Source is chosen in this order: the "source" key of the JSON if present, else this name's
     * entry in nameAndsource, else an empty string. Name and md5 are still required.
     */
    public static Asset decodeFromJSON(JSONObject json, HashMap<String, String> nameAndsource) throws JSONException {
        String name = json.getString("name");
        String md5 = json.getString("md5");
        String source = nameAndsource.get(name);
        if (source == null) {
           source = "";
        }
        if (json.has("source")) {
            source = json.getString("source");
        }
        return new Asset(name, md5, source);
    }


}

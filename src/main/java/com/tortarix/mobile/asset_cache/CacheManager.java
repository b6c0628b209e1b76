/*
 * Keeps cached assets in memory, keyed by file name, and decides whether a web request can be
 * answered from them. A path like "/assets/app-abc123.js" matches entry "app.js" when its stored
 * md5 equals "abc123" ignoring case, and webResp serves that entry's source. The map is filled by
 * recover or updateByResp and written out by toJSONArray or writeTo.
 */
package com.tortarix.mobile.asset_cache;

import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {

    HashMap<String, Asset> assetHashMap;

    public CacheManager() {
        assetHashMap = new HashMap<String, Asset>();
    }

    /**
     * Builds {"native_pages": {name: md5, ...}}, with one key per cached asset and no source text.
     */
    public JSONObject generateLocalReport() throws JSONException {
        JSONObject report = new JSONObject();
        for (String name : assetHashMap.keySet()) {
            Asset asset = assetHashMap.get(name);
            report.put(name, asset.getMd5());
        }

        JSONObject result = new JSONObject();

        result.put("native_pages", report);

        return result;
    }

    public JSONArray toJSONArray() throws JSONException {
        JSONArray obj = new JSONArray();

        for (String name : assetHashMap.keySet()) {
            Asset asset = assetHashMap.get(name);
            obj.put(asset.toJSONObject());
        }

        return obj;
    }

    /**
     * Streams the same array toJSONArray builds, one asset at a time, with commas only
     * between entries, so recover can read it back.
     */
    public void writeTo(OutputStream io) throws IOException, JSONException {
        IOUtils.write("[", io, "utf-8");
        boolean first = true;
        for (String name : assetHashMap.keySet()) {
            Asset asset = assetHashMap.get(name);
            if (first) {
                first = false;
            }
            else {
                IOUtils.write(",", io, "utf-8");
            }
            IOUtils.write(asset.toJSONObject().toString(), io, "utf-8");
        }
        IOUtils.write("]", io, "utf-8");
    }

    /**
     * Adds or replaces entries by name without clearing the map first; if the array holds the same
     * name twice, the later entry wins.
     */
    public void recover(JSONArray data) throws JSONException {
       for (int i = 0; i < data.length(); i++) {
           JSONObject jsonAsset = data.getJSONObject(i);
           Asset asset = Asset.decodeFromJSON(jsonAsset);

           assetHashMap.put(asset.getName(), asset);
       }
    }

    /**
     * Replaces the whole map with the assets listed in resp, so names missing from resp are
     * dropped. Old sources are captured first so that an entry whose JSON has no source keeps the
     * text it had under the same name.
     */
    public void updateByResp(JSONArray resp) throws JSONException {
        HashMap<String, String> nameAndsource = new HashMap<String, String>();
        for (String name : assetHashMap.keySet()) {
            Asset asset = assetHashMap.get(name);
            nameAndsource.put(name, asset.getSource());
        }

        assetHashMap = new HashMap<String, Asset>();
        for(int i = 0; i < resp.length(); i++) {
            JSONObject jsonAsset = resp.getJSONObject(i);
            Asset asset = Asset.decodeFromJSON(jsonAsset, nameAndsource);

            assetHashMap.put(asset.getName(), asset);
        }
    }

    public boolean shouldLoadFromCache(CordovaWebView cordovaWebView, String url) {
        return loadByUrl(url) != null;
    }

    Asset loadByUrl(String url) {
        URI uri = URI.create(url);
        if (uri == null) {
            return null;
        }
        else {
            String path = uri.getPath();
            if (path == null) {
                return null;
            }
            else {
                // Removes the first "/assets/" from the path. A file with more than one dot, or a
                // base name without exactly one dash, then gives null; "app-min-abc.js" splits
                // into three parts and is never looked up.
                path = path.replaceFirst("/assets/", "");
                String[] fileAndext = path.split("\\.");
                if (fileAndext.length != 2)
                    return null;
                String extName = fileAndext[1];
                String name = fileAndext[0];
                String[] nameAndmd5 = name.split("-");
                if (nameAndmd5.length != 2)
                    return null;
                name = nameAndmd5[0];
                String md5 = nameAndmd5[1];
                name = name + "." + extName;

                Log.e("CacheManager", String.format("Try to find by name and md5: %s => %s", name, md5));

                // The md5 taken from the URL must match the stored one, so a URL naming another
                // version of the file is not served from cache.
                if (assetHashMap.containsKey(name) && assetHashMap.get(name).getMd5().equalsIgnoreCase(md5)) {
                    return assetHashMap.get(name);
                }
                else {
                    return null;
                }
            }
        }
    }

    /**
     * Expects a URL for which shouldLoadFromCache returned true, because the asset from loadByUrl
     * is used directly. The MIME type comes from the name's extension, and the body is the source
     * encoded as UTF-8.
     */
    public WebResourceResponse webResp(String url) {
        Asset asset = loadByUrl(url);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(asset.extName());

        InputStream stream = new ByteArrayInputStream(asset.getSource().getBytes(Charset.forName("utf-8")));
        Log.e("CacheManager", "Load form cache: " +url);
        return new WebResourceResponse(mime, "utf-8", stream);
    }
}

/*
 * Keeps one AppSession per name in a static registry, and rebuilds a new one from its JSON files
 * on the first lookup. Requests built by getRequest and postRequest prefix the host and carry the
 * csrf and token headers once those are set. The http client is created lazily and reused, so its
 * cookies persist across requests. flush and saveCacheToDisk write the assets and cache back to
 * the same files that recover reads, so they must run after a change for a later load to see it.
 */
package com.tortarix.mobile.auth;

import android.content.Context;
import android.util.Log;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.asset_cache.Asset;
import com.tortarix.mobile.asset_cache.CacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named session with a host: its http client (which keeps the cookies), csrf and token sent
 * with each request, memo, and the cached assets, kept on disk under the session's name.
 */
public class AppSession {

    /**
     * Created on the first loadByName call, and only touched under that method's lock.
     */
    static HashMap<String, AppSession> sessions;

    String name;
    String host;
    String csrf;
    String token;
    DefaultHttpClient httpClient;

    public CacheManager cacheManager = new CacheManager();
    public List<Asset> assets = new ArrayList<Asset>();
    public JSONObject memo = new JSONObject();

    AppSession(String name) {
        this.name = name;
    }

    /**
     * Synchronized so that two threads asking for the same name get the same instance; only the
     * first call for a name reads from disk.
     */
    public static synchronized AppSession loadByName(String name) {
        if (sessions == null) {
            sessions = new HashMap<String, AppSession>();
        }
        AppSession session = sessions.get(name);
        if (session == null) {
            session = new AppSession(name);
            session.recover();
            sessions.put(name, session);
        }
        return session;
    }

    /**
     * Any read or parse failure is logged and swallowed. The session keeps whatever was restored
     * before the failure, for example a valid cache but no assets.
     */
    void recover() {
        try {
            File cacheFile = file("cache");
            if (cacheFile.exists()) {
                cacheManager.recover(new JSONArray(FileUtils.readFileToString(cacheFile, "utf-8")));
            }
            File assetsFile = file("assets");
            if (assetsFile.exists()) {
                JSONArray array = new JSONArray(FileUtils.readFileToString(assetsFile, "utf-8"));
                for (int i = 0; i < array.length(); i++) {
                    assets.add(Asset.decodeFromJSON(array.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            Log.e("AppSession", "Recover session " + name, e);
        }
    }

    File file(String kind) {
        File dir = Application.app.getDir("sessions", Context.MODE_PRIVATE);
        // A session named "main" maps to main.cache.json and main.assets.json in the app's private
        // sessions directory.
        return new File(dir, String.format("%s.%s.json", name, kind));
    }

    public String getName() {
        return name;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public String getCsrf() {
        return csrf;
    }

    public void setNewCSRF(String csrf) {
        this.csrf = csrf;
    }

    public void setNewToken(String token) {
        this.token = token;
    }

    public synchronized DefaultHttpClient httpClient() {
        if (httpClient == null) {
            httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
        }
        return httpClient;
    }

    public HttpGet getRequest(String path) {
        // The path is appended unchanged, so setHost must be called before the first request and
        // the two parts must join into a valid URL.
        return withHeaders(new HttpGet(host + path));
    }

    public HttpPost postRequest(String path, HttpEntity entity) {
        HttpPost post = withHeaders(new HttpPost(host + path));
        post.setEntity(entity);
        return post;
    }

    <T extends HttpRequestBase> T withHeaders(T request) {
        // Each header is added only once it is set, so requests made before setNewCSRF or
        // setNewToken go out without it.
        if (csrf != null) {
            request.setHeader("NativePages-CSRF", csrf);
        }
        if (token != null) {
            request.setHeader("NativePages-Token", token);
        }
        return request;
    }

    public void flush() throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Asset asset : assets) {
            array.put(asset.toJSONObject());
        }
        // Rewrites the whole assets file from the in-memory list, replacing its previous contents.
        FileUtils.writeStringToFile(file("assets"), array.toString(), "utf-8");
    }

    public void saveCacheToDisk() throws IOException, JSONException {
        OutputStream out = new FileOutputStream(file("cache"));
        // The finally closes the file even when writeTo throws.
        try {
            cacheManager.writeTo(out);
        } finally {
            out.close();
        }
    }
}

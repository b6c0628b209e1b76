/*
 * Fetches the web app list from the manager's load URI and caches it on disk so it survives
 * restarts. The constructor restores webApps, version and lastChecked from the JSON file.
 * processLoad posts the dependency manager's WebCodes, reads the whole answer into memory, hands
 * it to the dependency manager for preloads, then replaces the three fields and rewrites the file.
 * run wraps processLoad for background use and tells the manager when the attempt ends.
 */
package com.tortarix.mobile.offline;

import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

/**
 * Posts the held WebCodes to the dm host and keeps the answered web apps (saved as web_apps.json
 * under the offline root, recovered at construction).
 */
public class WebAppLoader implements Runnable {

    static String TAG = "offline";
    private final OfflineAppManager manager;
    private final File recoverFile;
    /**
     * Not null after construction or a load: a saved file without a list keeps this empty default,
     * and an answer without web_apps becomes a new empty list.
     */
    private List<WebApp> webApps = new ArrayList<WebApp>();
    private long version = 0;
    /**
     * Wall-clock milliseconds of the last successful load; 0 until a load succeeds or a saved
     * value is restored.
     */
    private long lastChecked = 0;

    public WebAppLoader(OfflineAppManager manager) {
        this.manager = manager;
        recoverFile = new File(manager.getRootDir(), "web_apps.json");
        if(recoverFile.exists()) {
            try {
                // Any read or parse failure is only printed, which leaves the defaults: an empty
                // list, version 0 and lastChecked 0.
                DiskContent disk = new Gson().fromJson(FileUtils.readFileToString(recoverFile, "utf-8"), DiskContent.class);
                // A file that parses to null or has no list is ignored as a whole, so the three
                // values are restored together or not at all.
                if(disk != null && disk.webApps != null) {
                    webApps = disk.webApps;
                    version = disk.version;
                    lastChecked = disk.lastChecked;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public List<WebApp> getWebApps() {
        return webApps;
    }

    public long getVersion() {
        return version;
    }

    public long getLastChecked() {
        return lastChecked;
    }

    @Override
    public void run() {
        try {
            // No callback is passed, so no progress is reported; any failure is logged and
            // swallowed here.
            processLoad(null);
        } catch (Exception e) {
            Log.e(TAG, String.format("离线应用载入失败: %s", e));
        }
        // Reached after both success and failure, so the manager hears of every attempt.
        manager.webAppLoaded();
    }

    /**
     * Reports the KB received so far while reading the answer, then -1 once it is applied.
     */
    public void processLoad(PercentCallback callback) throws IOException {
        Gson gson = new Gson();
        HttpPost post = new HttpPost(manager.webAppLoadURI());
        // The body is the JSON of a PostBody wrapping the WebCodes the dependency manager holds at
        // this moment.
        StringEntity entity = new StringEntity(gson.toJson(new PostBody(manager.getDependencyManager().getWebCodes())), "utf-8");
        entity.setContentType("application/json");
        post.setEntity(entity);
        HttpResponse response = manager.httpClient().execute(post);
        int status = response.getStatusLine().getStatusCode();
        InputStream is = response.getEntity().getContent();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            int len;
            // Loops until read reports end of stream with -1; with a 4096-byte buffer each other
            // read returns at least one byte.
            while ((len = is.read(buf)) > 0) {
                bos.write(buf, 0, len);
                if(callback != null) {
                    // Progress is whole KB received so far, not a percentage; for example, after
                    // 5000 bytes it reports 5000 / 1024 = 4.
                    callback.onPercent(bos.size() / 1024);
                }
            }
        } finally {
            // Closes the stream even when a read throws.
            is.close();
        }
        // The status is checked only after the body is drained, so an error answer is still read
        // in full before the IOException.
        if(status != HttpStatus.SC_OK) {
            throw new IOException(String.format("web apps: HTTP %d", status));
        }
        PostResp resp = gson.fromJson(bos.toString("utf-8"), PostResp.class);
        // Preloads are updated before the fields change, so if this call throws, webApps, version
        // and the file keep their earlier values.
        manager.getDependencyManager().updatePreloadsByResp(resp);
        webApps = resp.web_apps != null ? resp.web_apps : new ArrayList<WebApp>();
        version = resp.version;
        lastChecked = System.currentTimeMillis();
        // Written after the fields change; if the write throws, memory already holds the new list
        // while the file keeps the old one, and the final -1 callback is not made.
        FileUtils.writeStringToFile(recoverFile, gson.toJson(new DiskContent(webApps, version, lastChecked)), "utf-8");
        if(callback != null) {
            callback.onPercent(-1);
        }
    }

    /**
     * Shape of web_apps.json; Gson maps the field names webApps, version and lastChecked directly
     * to JSON keys.
     */
    static final class DiskContent {
        List<WebApp> webApps;
        long version;
        long lastChecked;

        DiskContent(List<WebApp> webApps, long version, long lastChecked) {
            this.webApps = webApps;
            this.version = version;
            this.lastChecked = lastChecked;
        }
    }
}

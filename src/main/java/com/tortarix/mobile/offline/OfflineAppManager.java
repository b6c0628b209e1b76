/*
 * Process-wide holder for the offline web app feature; its single instance owns the
 * DependencyManager for cached sources, the WebAppLoader, a one-thread scheduled executor and a
 * shared HTTP client. setConfig must run before callAfterInitialize, because only a configured
 * "dm" host enables loading. When loading is enabled, the loader runs on the app's async processor
 * and webAppLoaded later runs the stored callback; otherwise the callback runs at once.
 * shouldInterceptRequest answers WebView requests first from WebApp pages and then from cached
 * assets.
 */
package com.tortarix.mobile.offline;

import android.content.Context;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.util.JSONReader;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class OfflineAppManager {

    /**
     * Created lazily by manager(); the constructor reads Application.app, which must be set by
     * then.
     */
    static OfflineAppManager manager;
    private static String TAG = "offline";

    private final DependencyManager dependencyManager;
    private final WebAppLoader webAppLoader;
    private final ScheduledExecutorService mScheduledExecutorService;

    private DefaultHttpClient httpClient;
    private static final int DEFAULT_MAX_CONNECTIONS = 20;
    private static final int DEFAULT_HOST_CONNECTIONS = 10;

    /**
     * Set only by setConfig when "dm" is present; nothing here sets it back to false.
     */
    boolean enable = false;
    String dmHost = null;
    String webAppBackend = null;
    /**
     * Stored by callAfterInitialize and run by webAppLoaded.
     */
    Runnable callback = null;
    String rootDir = null;
    /**
     * When true, shouldInterceptRequest returns null for everything, so all content loads from the
     * network.
     */
    boolean development = false;

    public static OfflineAppManager manager() {
        if(manager == null) {
            manager = new OfflineAppManager();
        }
        return  manager;
    }

    /**
     * rootDir must be set before DependencyManager is created, because its constructor reads
     * getRootDir to place its own directory and load saved data.
     */
    private OfflineAppManager() {
        File dir = Application.app.getDir("offline", Context.MODE_PRIVATE);
        if(!dir.exists()) {
            dir.mkdirs();
        }
        rootDir = dir.getAbsolutePath();
        dependencyManager = new DependencyManager(OfflineAppManager.this);
        webAppLoader = new WebAppLoader(OfflineAppManager.this);
        mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    }

    public String getRootDir() {
        return rootDir;
    }

    public boolean isDevelopment() {
        return development;
    }

    public void setDevelopment(boolean development) {
        this.development = development;
    }

    public DependencyManager getDependencyManager() {
        return dependencyManager;
    }

    /**
     * "web_app_backend" defaults to "nm" and selects the path that webAppLoadURI builds.
     */
    public void setConfig(JSONObject config) {
        dmHost = JSONReader.readString(config, "dm", null);
        webAppBackend = JSONReader.readString(config, "web_app_backend", "nm");
        if(dmHost != null) {
            enable = true;
        }
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * With offline loading disabled, the runnable runs right away on the calling thread; otherwise
     * it runs only when webAppLoaded is called.
     */
    public void callAfterInitialize(Runnable runnable) {
        this.callback = runnable;
        if(enable) {
            startLoadOfflineApp();
        }
        else {
            callback.run();
        }
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return mScheduledExecutorService;
    }

    public void startLoadOfflineApp() {
        Application.app.getAsyncProcessor().execute(webAppLoader);
    }

    public WebAppLoader getWebAppLoader() {
        return webAppLoader;
    }

    /**
     * Built on the first call and reused. The thread-safe connection manager lets worker threads
     * share it, with up to 20 connections in total, 10 per host, and 10000 ms to wait for a free
     * connection.
     */
    public DefaultHttpClient httpClient() {
        if (httpClient == null) {
            HttpParams httpParams = new BasicHttpParams();
            ConnManagerParams.setTimeout(httpParams, 10000);
            ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(
                    DEFAULT_HOST_CONNECTIONS));
            ConnManagerParams.setMaxTotalConnections(httpParams,
                    DEFAULT_MAX_CONNECTIONS);
            HttpProtocolParams.setUseExpectContinue(httpParams, true);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory
                    .getSocketFactory(), 443));
            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
                    httpParams,
                    schemeRegistry);
            httpClient = new DefaultHttpClient(cm, httpParams);
        }
        return httpClient;
    }

    /**
     * For example, backend "nm" gives dmHost followed by "/v1/mobile/web_apps/nm.json"; dmHost
     * must be non-null, so this needs a config with "dm".
     */
    public URI webAppLoadURI() {
        return URI.create(this.dmHost + Protocal.generateWebAppInfoPath(webAppBackend));
    }

    /**
     * callAfterInitialize must have stored a callback first, or this throws NullPointerException.
     */
    public void webAppLoaded() {
        this.callback.run();
    }

    /**
     * Returns null, meaning no interception, in development mode or when the url cannot be parsed
     * as a URI.
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response = null;
        if(!development) {
            URI uri = null;
            try {
                uri = URI.create(url);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if(uri != null) {
                Log.e(TAG, String.format("监测web app: %s",uri.getPath()));
                // The first web app whose url matches the path answers the request
                for(WebApp webApp : webAppLoader.getWebApps()) {
                    if(uri.getPath() != null) {
                        if (uri.getPath().equalsIgnoreCase(webApp.getUrl())) {
                            return webApp.generateWebResponse(view);
                        }
                    }
                }
                // No web app page matched, so try the cached "/assets/" sources.
                return dependencyManager.shouldInterceptRequest(uri);
            }
        }
        return response;
    }

    /**
     * The lists are passed by reference, so later updates in the managers show through the report.
     */
    public OfflineReportData generateOfflineReportData() {
        return new OfflineReportData(
                webAppLoader.getVersion(),
                webAppLoader.getLastChecked(),
                dependencyManager.getWebCodes(),
                webAppLoader.getWebApps(),
                dependencyManager.getPreloads()
        );
    }
}

/*
 * Cordova web view client that serves chosen requests from local sources before falling back to
 * normal loading. shouldInterceptRequest tries, in order, the internal content host, the
 * current-app JSON path, ContentNode content URLs, the stage cache and OfflineAppManager. Each
 * step that yields nothing falls through to the superclass. onPageFinished notifies the page
 * lifecycle manager and injects geolocation script when it is needed.
 */
package com.tortarix.mobile;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.gps.JLocationHelper;
import com.tortarix.mobile.offline.OfflineAppManager;
import com.tortarix.mobile.pageLifecycle.Manager;
import com.tortarix.mobile.plugins.NebulaApp;
import com.tortarix.mobile.util.WebViewUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.IceCreamCordovaWebViewClient;
import org.apache.cordova.LOG;
import org.json.JSONException;

public class TortarixIceWebViewClient extends IceCreamCordovaWebViewClient {
	public static String TAG = "TortarixIceWebViewClientConsole";
    public WebView webView;

	public TortarixIceWebViewClient(CordovaInterface cordova, CordovaWebView view) {
		super(cordova, view);
        // Only this constructor stores the view; with the one-argument constructor getWebView
        // returns null.
        webView = view;
	}

	public TortarixIceWebViewClient(CordovaInterface cordova) {
        super(cordova);
	}
	
    public WebView getWebView() {
    	return webView;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
    	super.onPageFinished(view, url);
        LOG.e(TAG, "pageFinished: " + url);
        
        Manager.instance().onPageFinished(view, url);
        // Geolocation script is injected after the lifecycle manager has been told the page
        // finished.
        if (JLocationHelper.helper().isNeedGPSHelper()) {
            WebViewUtil.runJavascript(view, JLocationHelper.helper().getGeolocation());
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        LOG.e(TAG, "pageStart: " + url);

		// URI.create throws IllegalArgumentException on malformed URLs, leaving uri null so the
		// request goes straight to default handling.
		URI uri = null;
		try {
			uri = URI.create(url);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

        WebResourceResponse response = null;
        if(uri == null){
			response = super.shouldInterceptRequest(view, url);
		} else {
			Log.d(TAG, url);
	        if( uri.getAuthority() != null
                 && uri.getAuthority().equals("__tortarix_content")){
	        	String[] strs = uri.getPath().split("/");
	        	String urid = strs[strs.length - 1];
				response = ContentNode.app().loadToWeb(urid);
	        } else if( uri.getPath() != null
                && uri.getPath().equals("/android/current_app.json")) {
            try {
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("json");
                String jsonText = new NebulaApp().info().toString();
                InputStream stream = new ByteArrayInputStream(jsonText.getBytes("UTF-8"));
                response = new WebResourceResponse(mime, "utf-8", stream);
            } catch (JSONException e) {
                e.printStackTrace();
                response = super.shouldInterceptRequest(view, url);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                response = super.shouldInterceptRequest(view, url);
            }
	        } else if( ContentNode.app().isContentAccessURL(url) ){
				response = ContentNode.app().prepareURL(url);
				if ( response == null )
		        	//if not found the uri,we handle it with default method
		        	response = super.shouldInterceptRequest(view, url);
	        } else if ( shouldLoadFromCache(view, url) ) {
				// The cast holds because shouldLoadFromCache returns true only for CordovaWebView
				// instances.
				CordovaWebView cordovaWebView = (CordovaWebView) view;
				response = cordovaWebView.getStage().getAppSession().cacheManager.webResp(url);
			} else {
	            // The offline app manager is the last local source tried before the superclass
	            // loads normally.
	            WebResourceResponse resp = OfflineAppManager.manager().shouldInterceptRequest(view, url);
	            if(resp != null){
	                response = resp;
                } else {
	                response = super.shouldInterceptRequest(view, url);
                }
            }
        }
		return response;
    }

	private boolean shouldLoadFromCache(WebView view, String url) {
		// Only CordovaWebView instances can load from the cache.
		boolean shouldLoadFromCache = false;
		if ( CordovaWebView.class.isInstance(view) ) {
			CordovaWebView cordovaWebView = (CordovaWebView)view;
			shouldLoadFromCache = cordovaWebView.getStage().getAppSession().cacheManager.shouldLoadFromCache(cordovaWebView, url);
		}
		return shouldLoadFromCache;
	}

}

/*
 * Stands in for Apache Cordova 3.1's org.apache.cordova.CordovaWebViewClient (only what this app calls).
 */
package org.apache.cordova;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CordovaWebViewClient extends WebViewClient {
    protected CordovaInterface cordova;
    protected CordovaWebView appView;

    public CordovaWebViewClient(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        this.cordova = cordova;
        this.appView = view;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Cordova also notifies its plugins of the finished page here; this stub only calls
        // WebViewClient.
        super.onPageFinished(view, url);
    }
}

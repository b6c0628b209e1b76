/*
 * Stands in for Apache Cordova 3.1's org.apache.cordova.IceCreamCordovaWebViewClient (only what this
 * app calls): no request is intercepted, the WebView loads it itself.
 */
package org.apache.cordova;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public class IceCreamCordovaWebViewClient extends CordovaWebViewClient {

    public IceCreamCordovaWebViewClient(CordovaInterface cordova) {
        super(cordova);
    }

    public IceCreamCordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        super(cordova, view);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Cordova would block non-whitelisted http and https URLs here.
        return null;
    }
}

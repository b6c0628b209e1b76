/*
 * Cordova web view client that keeps the Cordova web view it was built with and logs each finished
 * page URL after the parent's own page-finished handling.
 */
package com.tortarix.mobile;

import android.util.Log;
import android.webkit.WebView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public class TortarixWebViewClient extends CordovaWebViewClient {

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null,
     * so getWebView returns null.
     */
    WebView webView;
    public static String TAG = "TortarixWebViewClient";

    public TortarixWebViewClient(CordovaInterface cordova) {
        super(cordova);
    }

    public TortarixWebViewClient(CordovaInterface cordova, CordovaWebView view) {
        super(cordova, view);
        this.webView = view;
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.e(TAG, "pageFinished: " + url);
    }

}

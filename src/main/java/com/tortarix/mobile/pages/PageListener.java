/*
 * Lifecycle plugin that records the URL on a CordovaWebView's stage and marks it loaded when a
 * page finishes loading. It also forwards web view initialization to the application stack's
 * manager; other WebView types are ignored.
 */
package com.tortarix.mobile.pages;

import android.webkit.WebView;

import com.tortarix.mobile.pageLifecycle.Plugin;

import org.apache.cordova.CordovaWebView;

public class PageListener extends Plugin {
    @Override
    public void onPageFinished(WebView view, String url){
        if(CordovaWebView.class.isInstance(view)){
            CordovaWebView cordovaWebView =(CordovaWebView)view;
            cordovaWebView.getStage().setCurrentURL(url);
            cordovaWebView.getStage().viewLoaded();
        }
    }

    @Override
    public void onTortarixWebViewInitialized(WebView webView) {
        super.onTortarixWebViewInitialized(webView);
        ApplicationStack.stack().getManager().onTortarixWebViewInitialized(webView);
    }
}

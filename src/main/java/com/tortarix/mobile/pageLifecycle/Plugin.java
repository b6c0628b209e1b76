/*
 * Both hooks are empty, so the manager can call every plugin for every event. The class needs a
 * no-argument constructor because the manager creates plugins by reflection.
 */
package com.tortarix.mobile.pageLifecycle;

import android.webkit.WebView;

/**
 * A page lifecycle plugin named in res/xml/tortarix_config.xml; subclasses override what they need.
 */
public class Plugin {

    public void onPageFinished(WebView webView, String url) {
    }

    public void onTortarixWebViewInitialized(WebView webView) {
    }
}

/*
 * Runs JavaScript in a WebView by loading it as a javascript: URL, moving the call onto the main
 * thread when the caller is on another thread.
 */
package com.tortarix.mobile.util;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

public class WebViewUtil {

    /**
     * Runs the script in the page through a javascript: URL, on the main thread the WebView belongs to.
     */
    public static void runJavascript(final WebView webView, String js) {
        final String url = "javascript:" + js;
        // Off the main thread the load is posted to the main looper and runs later, so the method
        // can return before the script has run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.loadUrl(url);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(url);
                }
            });
        }
    }
}

/*
 * Lazily created singleton that builds each plugin class listed by TortarixConfig by reflection.
 * It forwards the page-finished and web-view-initialized events to every plugin in list order.
 */
package com.tortarix.mobile.pageLifecycle;

import android.util.Log;
import android.webkit.WebView;

import com.tortarix.mobile.TortarixConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one instance of each page plugin named by TortarixConfig and hands page events to them in order.
 */
public class Manager {
    public static final String TAG = "PageLifecycleManager";
    static Manager instance;

    private final List<Plugin> plugins = new ArrayList<Plugin>();

    public static synchronized Manager instance() {
        if (instance == null) {
            instance = new Manager();
        }
        return instance;
    }

    Manager() {
        for (String className : TortarixConfig.self.getPagePlugins()) {
            try {
                // newInstance needs an accessible no-argument constructor. A class that cannot be
                // loaded, built or cast is logged and left out, so the other plugins still load.
                plugins.add((Plugin) Class.forName(className).newInstance());
            } catch (Exception e) {
                Log.e(TAG, "Can not create page plugin: " + className, e);
            }
        }
    }

    public void onPageFinished(WebView webView, String url) {
        // An exception thrown by one plugin ends the loop, so the plugins after it miss that
        // event.
        for (Plugin plugin : plugins) {
            plugin.onPageFinished(webView, url);
        }
    }

    public void onTortarixWebViewInitialized(WebView webView) {
        for (Plugin plugin : plugins) {
            plugin.onTortarixWebViewInitialized(webView);
        }
    }
}

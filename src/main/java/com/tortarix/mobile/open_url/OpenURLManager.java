/*
 * Process-wide, lazily created singleton that holds at most one pending URL; a later set replaces
 * one not yet taken.
 */
package com.tortarix.mobile.open_url;

/**
 * Keeps the path of the last browser link that opened the app until the stack takes it.
 */
public class OpenURLManager {
    static OpenURLManager manager;

    private String openURL;

    public static synchronized OpenURLManager manager() {
        if (manager == null) {
            manager = new OpenURLManager();
        }
        return manager;
    }

    public synchronized void setNewOpenURL(String url) {
        openURL = url;
    }

    public synchronized String takeOpenURL() {
        String url = openURL;
        // Clearing the URL on take means each link is handed out once; a second take returns null.
        openURL = null;
        return url;
    }
}

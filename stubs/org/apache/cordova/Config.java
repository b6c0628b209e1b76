/*
 * Stands in for Apache Cordova 3.1's org.apache.cordova.Config (only what this app calls): reads the
 * <feature name=".."><param name="android-package" value=".."/></feature> entries of res/xml/config.xml.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import java.util.HashMap;

public class Config {
    public static final String TAG = "Config";
    private static final HashMap<String, String> plugins = new HashMap<String, String>();

    /**
     * Only feature-to-class pairs are kept; Cordova's Config also reads the access whitelist and
     * preferences from config.xml.
     */
    public static void init(Activity activity) {
        synchronized (plugins) {
            plugins.clear();
            int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
            if (id == 0) {
                LOG.i(TAG, "config.xml missing. Ignoring...");
                return;
            }
            XmlResourceParser xml = activity.getResources().getXml(id);
            try {
                String service = null;
                int eventType = xml.getEventType();
                while (eventType != XmlResourceParser.END_DOCUMENT) {
                    if (eventType == XmlResourceParser.START_TAG) {
                        String strNode = xml.getName();
                        if (strNode.equals("feature")) {
                            service = xml.getAttributeValue(null, "name");
                        } else if (strNode.equals("param") && service != null
                                && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                            plugins.put(service, xml.getAttributeValue(null, "value"));
                            LOG.i(TAG, "Plugin %s => %s", service, plugins.get(service));
                        }
                    } else if (eventType == XmlResourceParser.END_TAG && xml.getName().equals("feature")) {
                        service = null;
                    }
                    eventType = xml.next();
                }
            } catch (Exception e) {
                LOG.e(TAG, "Error parsing config.xml: " + e);
            }
        }
    }

    public static String getPluginClass(String service) {
        synchronized (plugins) {
            return plugins.get(service);
        }
    }
}

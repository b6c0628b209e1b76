/*
 * Stands in for Apache Cordova 3.1's org.apache.cordova.LOG (only what this app calls): hands on to android.util.Log.
 */
package org.apache.cordova;

import android.util.Log;

public class LOG {
    /**
     * No log level is checked, unlike Cordova's LOG.
     */
    public static void i(String tag, String s) {
        Log.i(tag, s);
    }

    public static void i(String tag, String s, Object... args) {
        Log.i(tag, String.format(s, args));
    }

    public static void d(String tag, String s) {
        Log.d(tag, s);
    }

    public static void e(String tag, String s) {
        Log.e(tag, s);
    }
}

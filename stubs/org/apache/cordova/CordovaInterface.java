/*
 * Stands in for Apache Cordova 3.1's org.apache.cordova.CordovaInterface (only what this app calls).
 */
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {
    /**
     * Cordova's interface also declares getThreadPool and startActivityForResult.
     */
    Activity getActivity();
}

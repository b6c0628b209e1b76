/*
 * Cordova web view subclass that logs each key-down code it receives, adds a second log line for
 * the back key, and passes every key to the parent's handling unchanged, returning its result.
 */
package com.tortarix.mobile;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import org.apache.cordova.CordovaWebView;

public class TortarixWebView extends CordovaWebView {

    public TortarixWebView(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.d("TortarixWebView", "Get back key: " + String.valueOf(keyCode));

        boolean result;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Log.d("TortarixWebView", "Get back key!");
            result = super.onKeyDown(keyCode, event);
        }
        else{
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}

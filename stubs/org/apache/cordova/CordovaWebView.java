/*
 * Stands in for Apache Cordova 3.1's org.apache.cordova.CordovaWebView, with this app's own change
 * (getStage/setStage). The page reaches native code through the "_cordovaNative" JavaScript interface:
 * exec(service, action, callbackId, argsJson) runs the plugin that res/xml/config.xml names for service.
 */
package org.apache.cordova;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tortarix.mobile.view.Stage;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaWebView extends WebView {
    public static final String TAG = "CordovaWebView";

    private final HashMap<String, CordovaPlugin> pluginMap = new HashMap<String, CordovaPlugin>();
    private Stage stage;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public CordovaWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new ExposedJsApi(), "_cordovaNative");
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unlike Cordova, no backbutton event reaches the page: back only steps the WebView
        // history, otherwise the default key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private CordovaPlugin getPlugin(String service) {
        synchronized (pluginMap) {
            CordovaPlugin plugin = pluginMap.get(service);
            if (plugin == null) {
                String className = Config.getPluginClass(service);
                if (className == null) {
                    return null;
                }
                try {
                    plugin = (CordovaPlugin) Class.forName(className).newInstance();
                } catch (Exception e) {
                    LOG.e(TAG, "Error adding plugin " + className + ": " + e);
                    return null;
                }
                Context context = getContext();
                plugin.initialize(context instanceof CordovaInterface ? (CordovaInterface) context : null, this);
                pluginMap.put(service, plugin);
            }
            return plugin;
        }
    }

    public class ExposedJsApi {
        @JavascriptInterface
        public String exec(String service, String action, String callbackId, String argsJson) {
            CallbackContext callbackContext = new CallbackContext(callbackId, CordovaWebView.this);
            CordovaPlugin plugin = getPlugin(service);
            if (plugin == null) {
                LOG.d(TAG, "exec() call to unknown plugin: " + service);
                callbackContext.error("Class not found");
                return "";
            }
            try {
                if (!plugin.execute(action, new JSONArray(argsJson), callbackContext)) {
                    callbackContext.error("Invalid action");
                }
            } catch (JSONException e) {
                callbackContext.error(e.getMessage());
            }
            // This is always empty, whereas Cordova returns the queued plugin messages for the
            // page to process.
            return "";
        }
    }
}

/*
 * Stands in for Apache Cordova 3.1's org.apache.cordova.CallbackContext (only what this app calls).
 * The answer goes back to the page as cordova.callbackFromNative(id, success, message).
 */
package org.apache.cordova;

import com.tortarix.mobile.util.WebViewUtil;

import org.json.JSONObject;

public class CallbackContext {
    private final String callbackId;
    private final CordovaWebView webView;
    private boolean finished;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public void success(JSONObject message) {
        send(true, message == null ? "null" : message.toString());
    }

    public void success() {
        send(true, "null");
    }

    public void error(String message) {
        send(false, message == null ? "null" : JSONObject.quote(message));
    }

    private void send(boolean success, String jsValue) {
        synchronized (this) {
            if (finished) {
                LOG.d("CordovaPlugin", "Attempted to send a second callback for ID: " + callbackId);
                return;
            }
            finished = true;
        }
        // Unlike Cordova, which queues a PluginResult with a status and keep-callback flag, this
        // stub runs the callback script at once with only the success flag and the value.
        WebViewUtil.runJavascript(webView, String.format("cordova.callbackFromNative(%s, %b, %s);",
                "'" + callbackId + "'", success, jsValue));
    }
}

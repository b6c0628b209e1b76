/*
 * Plugin hook that runs after each page finishes loading and, when forceDebug is set or a debugger
 * is attached, injects a script tag into the WebView page; the tag loads a remote target script
 * from the host and name in TortarixConfig.self.
 */
package com.tortarix.mobile.debug;

import android.os.Debug;
import android.util.Log;
import android.webkit.WebView;

import com.tortarix.mobile.TortarixConfig;
import com.tortarix.mobile.pageLifecycle.Plugin;
import com.tortarix.mobile.util.WebViewUtil;

public class WeinreConnector extends Plugin {

	/**
	 * Static, so one setting covers every instance; when true, the script is injected even with no
	 * debugger attached.
	 */
	public static boolean forceDebug = false;
	
	public static void setForceDebug(boolean forceDebug) {
		WeinreConnector.forceDebug = forceDebug;
	}
	
	@Override
	public void onPageFinished(WebView webview, String url) {
		TortarixConfig config = TortarixConfig.self;
		if (forceDebug || Debug.isDebuggerConnected()) {
			Log.d("WeinreConnector","append script by");
			WebViewUtil.runJavascript(webview, jsCode(config.getWeinreHost(),config.getWeinreName()));
		}
	}

	private String jsCode(String host,String name) {
		String weinreURL = String.format("http://%s:8080/target/target-script-min.js#%s", host, name);
		StringBuffer code = new StringBuffer("");
		code.append("");
		// An immediately invoked function receives a fresh script element and appends it to the
		// first body element, so the page must have one; the trailing void(0) makes the whole
		// expression evaluate to undefined.
		code.append("(function(e) {");
		code.append(String.format("e.setAttribute(\"src\",\"%s\");", weinreURL));
		code.append("document.getElementsByTagName(\"body\")[0].appendChild(e);");
		code.append("})");
		code.append("(document.createElement(\"script\"));");
		code.append("void(0);");
		return code.toString();
	}

	@SuppressWarnings("unused")
	private String testCode() {
		StringBuffer code = new StringBuffer("");
		code.append("");
		code.append("(function() {window.CDV_PLUGINS = 'barcodescanner,alipay';");
		code.append("})");
		code.append("();");
		code.append("void(0);");
		return code.toString();
	}
}

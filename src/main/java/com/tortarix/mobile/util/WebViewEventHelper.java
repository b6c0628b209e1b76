/*
 * Builds a JavaScript snippet that creates a bubbling, cancelable DOM Event, sets the memo as its
 * detail, dispatches it on document and runs it through WebViewUtil; the JWMessage overloads
 * convert the memo to JSON first, and the broadcast overloads repeat this for each stage's web
 * view.
 */
package com.tortarix.mobile.util;

import android.webkit.WebView;

import com.tortarix.mobile.notification.JWMessage;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.view.Stage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Fires a DOM event (as Application.popEvent does) whose detail is the memo, in one web view or in the
 * web view of every stage.
 */
public class WebViewEventHelper {

    public static void dispatchEventToAllWebViews(String name, JSONObject memo) {
        // The loop walks a copy of the stage list, so it does not depend on the live list staying
        // unchanged while scripts are run or queued.
        List<Stage> stages = new ArrayList<Stage>(ApplicationStack.stack().getAppStages());
        for (Stage stage : stages) {
            WebView webView = stage.getWebView();
            // A stage whose activity has not yet attached a web view has null here and is skipped.
            if (webView != null) {
                dispatchEventToWebView(name, memo, webView);
            }
        }
    }

    public static void dispatchEventToAllWebViews(String name, JWMessage memo) {
        dispatchEventToAllWebViews(name, memo == null ? null : memo.toJSON());
    }

    public static void dispatchEventToWebView(String name, JWMessage memo, WebView webView) {
        dispatchEventToWebView(name, memo == null ? null : memo.toJSON(), webView);
    }

    public static void dispatchEventToWebView(String name, JSONObject memo, WebView webView) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("var evt = document.createEvent( 'Event' );");
        // JSONObject.quote wraps the name in double quotes and escapes it, so the name stays one
        // JavaScript string literal even if it contains a quote.
        buffer.append(String.format("evt.initEvent( %s, true, true );", JSONObject.quote(name)));
        // The memo's JSON text is inserted directly as an object literal; a null memo sets detail
        // to null.
        buffer.append(String.format("evt.detail = %s;", memo == null ? "null" : memo.toString()));
        buffer.append("document.dispatchEvent(evt);");
        WebViewUtil.runJavascript(webView, buffer.toString());
    }
}

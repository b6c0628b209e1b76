/*
 * Broadcasts a named event, with an optional "memo" object as its payload, to every WebView
 * through WebViewEventHelper.
 */
package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.util.WebViewEventHelper;

import org.json.JSONObject;

public class DispatchEventProcessor extends ActionProcessor {

    public DispatchEventProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        String name = JSONReader.readString(args, "name", null);
        // A missing memo becomes an empty object, so listeners receive a payload even when none
        // was given.
        JSONObject memo = JSONReader.readJSONObject(args, "memo", new JSONObject());
        WebViewEventHelper.dispatchEventToAllWebViews(name, memo);
    }

}

/*
 * Stores the whole argument object in the current session's memo under "info", the same key
 * LoadInfoProcessor fills from the server, with no request made.
 */
package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;

import org.json.JSONObject;

public class RecordInfoProcessor extends ActionProcessor {
    public RecordInfoProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        AppSession session = ApplicationStack.stack().currentAppSession();
        session.memo.put("info", args);
    }
}

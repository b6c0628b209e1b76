/*
 * A composite action that hands each step to a fresh PageSupport on the caller's thread.
 */
package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.PageSupport;
import com.tortarix.mobile.util.JSONReader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 顺序执行一组Action
 */
public class SequenceProcessor extends ActionProcessor {
    public SequenceProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    /**
     * Each entry of "actions" is an {action, args} object, handed on in list order.
     */
    @Override
    public void process() throws Exception {
        // A missing or non-array actions value gives an empty list, so nothing runs.
        JSONArray actions = JSONReader.readJSONArray(args, "actions", new JSONArray());
        for (int i = 0; i < actions.length(); i++) {
            // If a step throws, the rest are skipped, and a retry from ActionProcessor.run starts
            // the whole list again at the first step.
            new PageSupport().processAction(actions.getJSONObject(i));
        }
    }
}

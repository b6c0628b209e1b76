/*
 * Resets the application stack by handing the whole job to ApplicationStack.processResetStack. The
 * action arguments are accepted by the constructor but never read.
 */
package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;

import org.json.JSONObject;

/**
 * 重置堆栈
 */
public class ResetStackProcessor extends ActionProcessor {
    public ResetStackProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        ApplicationStack.stack().processResetStack();
    }
}

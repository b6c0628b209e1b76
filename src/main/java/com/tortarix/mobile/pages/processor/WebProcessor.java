/*
 * Shows a loading progress message, then builds a new Stage from the action arguments and starts
 * loading its page. reRun is overridden to do nothing, so rerunning this action does not load the
 * page again.
 */
package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.view.Stage;

import org.json.JSONObject;

/**
 * 载入网页的处理器
 */
public class WebProcessor extends ActionProcessor {

    public WebProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        showProgress(packageHelper.stringText("app_loading"));
        Stage newStage = new Stage(this.args);
        newStage.startLoadingPage();
    }

    @Override
    public void reRun() {
        return;
    }
}

/*
 * Takes user_name from the action arguments and stores it on the shared device reporter right
 * away. It then queues the actual report on the application's async processor, so process()
 * returns without waiting for it. When user_name is absent, nothing is stored or reported.
 */
package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.util.DeviceReporter;
import com.tortarix.mobile.util.JSONReader;

import org.json.JSONObject;

/**
 * 报告UserName
 */
public class ReportUserNameProcessor extends ActionProcessor {

    public ReportUserNameProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        String userName = JSONReader.readString(this.args, "user_name", null);
        if ( userName != null ) {
            DeviceReporter.deviceReporter().setUserName(userName);
            Application.app.getAsyncProcessor().execute(new Runnable() {
                @Override
                public void run() {
                    DeviceReporter.deviceReporter().reportUserName();
                }
            });
        }
    }
}

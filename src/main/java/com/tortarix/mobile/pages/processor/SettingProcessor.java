/*
 * Opens the main settings screen on top of the activity of the stage at the top of the application
 * stack. The startActivity call is posted to the UI thread. If there is no top stage, the action
 * does nothing and its arguments are never read.
 */
package com.tortarix.mobile.pages.processor;

import android.app.Activity;
import android.content.Intent;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.view.Stage;
import com.tortarix.mobile.view.setting.MainSettingActivity;

import org.json.JSONObject;

/**
 * 设置
 */
public class SettingProcessor extends ActionProcessor {
    public SettingProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        Stage stage = ApplicationStack.stack().topStage();
        if ( stage != null ) {
            // The activity is fetched now on the calling thread and held as final so the UI-thread
            // runnable can use it later.
            final Activity activity = stage.getActivity();
            Application.app.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, MainSettingActivity.class);
                    activity.startActivity(intent);
                }
            });
        }
    }
}

/*
 * A Stage whose start builds a TortarixWebView on the Application context, with a web view client
 * given no activity, and loads the start URL; the stage is never added to the stage list, so
 * realFinish only destroys that view.
 */
package com.tortarix.mobile.view;

import android.app.Activity;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.TortarixIceWebViewClient;
import com.tortarix.mobile.TortarixWebView;
import com.tortarix.mobile.pageLifecycle.Manager;

import org.json.JSONObject;

/**
 * A stage without an activity on screen: its web view loads the path in the background and it
 * never enters the page stack.
 */
public class UnvisiableStage extends Stage {

    public UnvisiableStage(JSONObject args) {
        super(args);
    }

    @Override
    public void startLoadingPage() {
        TortarixWebView view = new TortarixWebView(Application.app);
        view.setStage(this);
        view.setWebViewClient(new TortarixIceWebViewClient(null, view));
        webView = view;
        Manager.instance().onTortarixWebViewInitialized(view);
        view.loadUrl(startURL());
    }

    @Override
    public void realFinish() {
        if (webView != null) {
            webView.destroy();
            // Clearing the field makes a second realFinish do nothing and makes getWebView report
            // no view.
            webView = null;
        }
    }

    @Override
    public Activity getActivity() {
        // This stage never has a StageActivity, so getActivity returns the Application object
        // instead.
        return Application.app;
    }
}

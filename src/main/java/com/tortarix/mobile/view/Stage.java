/*
 * Describes one page in the app-wide list held by ApplicationStack: the constructor reads path and
 * session from the args, startLoadingPage appends the stage and asks Application to start it at
 * its position, and the StageActivity for that position calls attach to link itself and its web
 * view back. realFinish takes the stage off the list and finishes its activity.
 */
package com.tortarix.mobile.view;

import android.app.Activity;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.util.JSONReader;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * One page of the stack: its path, the session it loads from and, once started, the activity
 * that shows it.
 */
public class Stage {

    /**
     * Custom result codes start above RESULT_FIRST_USER, so they never clash with RESULT_OK or
     * RESULT_CANCELED.
     */
    public static final int RESULT_WITH_SIMPLE_RESET = Activity.RESULT_FIRST_USER + 1;
    public static final int RESULT_WITH_REBOOT = Activity.RESULT_FIRST_USER + 2;
    public static final int RESULT_WITH_RESET = Activity.RESULT_FIRST_USER + 3;
    public static final int RESULT_WITH_EXIT = Activity.RESULT_FIRST_USER + 4;
    public static final int RESULT_WITH_ACTION = Activity.RESULT_FIRST_USER + 5;

    JSONObject args;
    String path;
    AppSession appSession;
    String currentURL;
    StageActivity stageActivity;
    CordovaWebView webView;

    public Stage(JSONObject args) {
        this.args = args;
        // A missing path becomes empty, so startURL then yields the host followed by a single
        // slash.
        this.path = JSONReader.readString(args, "path", "");
        String sessionName = JSONReader.readString(args, "session_name", null);
        // Without session_name the stage takes whatever session is current in the stack at
        // construction time.
        if (sessionName == null) {
            appSession = ApplicationStack.stack().currentAppSession();
        } else {
            appSession = AppSession.loadByName(sessionName);
        }
    }

    public void startLoadingPage() {
        ApplicationStack.stack().getAppStages().add(this);
        // The index passed is this stage's, just appended at the end; StageActivity looks its
        // stage up by position in this same list.
        Application.app.startStageAtIndex(ApplicationStack.stack().getAppStages().size() - 1);
    }

    public void realFinish() {
        ApplicationStack.stack().getAppStages().remove(this);
        if (stageActivity != null) {
            stageActivity.finish();
        }
    }

    void attach(StageActivity activity, CordovaWebView webView) {
        this.stageActivity = activity;
        this.webView = webView;
    }

    String startURL() {
        // A slash is added only when the path lacks one: host h with path "index.html" or
        // "/index.html" both give h/index.html.
        return appSession.getHost() + (path.startsWith("/") ? "" : "/") + path;
    }

    public AppSession getAppSession() {
        return appSession;
    }

    public void setCurrentURL(String url) {
        this.currentURL = url;
    }

    public String getCurrentURL() {
        return currentURL;
    }

    /**
     * The page has finished loading: the loading progress of its activity ends.
     */
    public void viewLoaded() {
        // stageActivity stays null until attach runs, in which case there is no HUD to dismiss.
        if (stageActivity != null) {
            stageActivity.dismissProgressDialog();
        }
    }

    public StageActivity getStageActivity() {
        return stageActivity;
    }

    public Activity getActivity() {
        return stageActivity;
    }

    public CordovaWebView getWebView() {
        return webView;
    }

    public JSONObject getArgs() {
        return args;
    }
}

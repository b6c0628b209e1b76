/*
 * Owns the app's list of stages and the current session, and drives loading and reloading of the
 * app. The constructor registers itself as the static instance that stack() returns, so one must
 * be built before stack() is used. Starting builds a default session, points it at info's host,
 * configures the widgets, then opens the first stage. The reset paths finish every stage first,
 * and the restart path also calls the widget manager's appLogout. Going back finishes the top
 * stage and restores the session of the stage below.
 */
package com.tortarix.mobile.pages;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.open_url.OpenURLManager;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.view.ProgressDialogSupport;
import com.tortarix.mobile.view.Stage;
import com.tortarix.mobile.widget.Manager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stack of open stages (last is on top) and the session new stages load from.
 */
public class ApplicationStack {

    static ApplicationStack applicationStack;

    Application app;
    /**
     * Copy-on-write, so iterating, as finishAllStages does, sees a snapshot and does not fail if
     * stages are added or removed meanwhile.
     */
    List<Stage> appStages = new CopyOnWriteArrayList<Stage>();
    Manager manager;
    AppSession currentAppSession;

    public ApplicationStack(Application app) {
        this.app = app;
        this.manager = new Manager();
        applicationStack = this;
    }

    public static ApplicationStack stack() {
        return applicationStack;
    }

    /**
     * Reads host, index and widgets from info.json, then opens the start page, or the path a
     * browser link asked for.
     */
    public void startLoadingApplication() {
        // Posted to the UI thread, so this method returns before the session or the stage exist.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject info = InfoLoader.infoLoader().getInfo();
                // A new default session replaces the current one on every start, including after a
                // reset.
                currentAppSession = AppSession.loadByName("default");
                // A missing host becomes an empty string, not null.
                currentAppSession.setHost(JSONReader.readString(info, "host", ""));
                manager.updateWidgetByConfig(JSONReader.readJSONArray(info, "widgets", new JSONArray()));

                // Taking the pending link consumes it, so a later restart falls back to the index
                // page.
                String path = OpenURLManager.manager().takeOpenURL();
                if (path == null) {
                    // Without an index key, the root path / opens.
                    path = JSONReader.readString(info, "index", "/");
                }
                try {
                    JSONObject args = new JSONObject();
                    args.put("path", path);
                    new Stage(args).startLoadingPage();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void startLoadingApplicationAgian() {
        finishAllStages();
        startLoadingApplication();
    }

    public void restartLoadingApplication() {
        finishAllStages();
        manager.appLogout();
        startLoadingApplication();
    }

    /**
     * Stages are finished in list order, from the bottom of the stack to the top.
     */
    void finishAllStages() {
        for (Stage stage : appStages) {
            stage.realFinish();
        }
    }

    public List<Stage> getAppStages() {
        return appStages;
    }

    public Manager getManager() {
        return manager;
    }

    public Stage topStage() {
        int size = appStages.size();
        // The last element is the top; an empty stack gives null.
        return size > 0 ? appStages.get(size - 1) : null;
    }

    public AppSession currentAppSession() {
        return currentAppSession;
    }

    public AppSession pushAppSessionByName(String name) {
        // Replaces the current session without touching the stages; pageBack or restoreTopSession
        // later puts the top stage's session back.
        currentAppSession = AppSession.loadByName(name);
        return currentAppSession;
    }

    /**
     * Closes the top stage; the stage below it becomes current again, with its session.
     */
    public void pageBack() {
        Stage top = topStage();
        if (top != null) {
            top.realFinish();
        }
        // Runs even when nothing was finished, so the current session follows the stage now on
        // top; with an empty stack it is left unchanged.
        restoreTopSession();
    }

    /**
     * The top stage's session becomes current again; StageActivity.finish calls it on the back key.
     */
    public void restoreTopSession() {
        Stage top = topStage();
        if (top != null) {
            currentAppSession = top.getAppSession();
        }
    }

    public void processResetStack() {
        startLoadingApplicationAgian();
    }

    public ProgressDialogSupport getCurrentProgressDialogSupport() {
        Stage top = topStage();
        if (top != null && top.getStageActivity() != null) {
            return top.getStageActivity();
        }
        // Falls back to the Application itself when there is no stage or the top stage has no
        // activity.
        return app;
    }
}

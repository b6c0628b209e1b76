/*
 * Shows one stage: onCreate looks the stage up by the stage_index extra, builds a root frame
 * holding a content frame holding a TortarixWebView, links the stage to this activity, shows the
 * loading HUD and loads the stage's start URL. It also acts as the Cordova host (root and content
 * view groups, itself as Activity and Context) and as the screen for the HUD and confirm dialogs.
 * Every close goes through finish, which takes the stage off the stack and restores the top
 * session, whether called directly or via Stage.realFinish.
 */
package com.tortarix.mobile.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.tortarix.mobile.Application;
import com.tortarix.mobile.TortarixIceWebViewClient;
import com.tortarix.mobile.TortarixWebView;
import com.tortarix.mobile.audiorecord.AudioRecordManager;
import com.tortarix.mobile.audiorecord.IAudioableActivity;
import com.tortarix.mobile.pageLifecycle.Manager;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.util.PackageHelper;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

/**
 * Shows the stage at extra "stage_index" of the page stack in a Cordova web view.
 */
public class StageActivity extends SherlockFragmentActivity implements CordovaInterface, IAudioableActivity, ProgressDialogSupport {

    Stage stage;
    TortarixWebView webView;
    FrameLayout rootView;
    FrameLayout contentView;
    PackageHelper packageHelper;
    ProgressHUD progressDialog;
    AlertDialog.Builder alertDialogBuilder;
    AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageHelper = new PackageHelper(this);

        // -1 when the extra is missing, so such an intent falls into the not-found branch and the
        // activity closes at once.
        int index = getIntent().getIntExtra("stage_index", -1);
        List<Stage> stages = ApplicationStack.stack().getAppStages();
        if (index < 0 || index >= stages.size()) {
            Log.e("Stage", String.format("Stage at %d not found", index));
            finish();
            // Returning here skips all view setup, so no web view is built for an index outside
            // the list.
            return;
        }
        stage = stages.get(index);
        // The HUD text comes from the string resource named app_loading, looked up by name through
        // PackageHelper.
        progressDialog = ProgressHUD.create(this, packageHelper.stringText("app_loading"));

        rootView = new FrameLayout(this);
        contentView = new FrameLayout(this);
        webView = new TortarixWebView(this);
        webView.setStage(stage);
        webView.setWebViewClient(new TortarixIceWebViewClient(this, webView));
        contentView.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        rootView.addView(contentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootView);
        // attach runs once the views are in place, so the stage holds both this activity and its
        // web view before the first load begins.
        stage.attach(this, webView);

        Manager.instance().onTortarixWebViewInitialized(webView);

        // The HUD is shown before loading starts and is hidden by Stage.viewLoaded, by onPause, or
        // by any other dismissProgressDialog call.
        progressDialog.show();
        webView.loadUrl(stage.startURL());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu contents are left to the stack's manager, given the stage's optional from and
        // new_back_button args, each null when absent.
        ApplicationStack.stack().getManager().onMenuItemCreate(this, menu,
                JSONReader.readString(stage.getArgs(), "from", null),
                JSONReader.readJSONObject(stage.getArgs(), "new_back_button", null));
        return true;
    }

    @Override
    public void finish() {
        // Removing here as well as in Stage.realFinish takes the stage off the stack whichever
        // path closes the activity; List.remove on a stage that is already gone changes nothing.
        ApplicationStack.stack().getAppStages().remove(stage);
        ApplicationStack.stack().restoreTopSession();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        AudioRecordManager.manager().removeAudioRecordController(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Dismissing on pause keeps the HUD from staying up over an activity that is leaving the
        // screen.
        dismissProgressDialog();
        super.onPause();
    }

    public void finishWithBundle(int resultCode, Bundle extras) {
        Intent intent = new Intent();
        intent.putExtras(extras);
        // The result is set before realFinish, which ends in finish, so the activity that started
        // this one receives this code and these extras.
        setResult(resultCode, intent);
        stage.realFinish();
    }

    public PackageHelper getPackageHelper() {
        return packageHelper;
    }

    public CordovaWebView getWebView() {
        return webView;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public ViewGroup getRootViewGroup() {
        return rootView;
    }

    @Override
    public ViewGroup getContentViewGroup() {
        return contentView;
    }

    @Override
    public Context getAllocatableContext() {
        return this;
    }

    @Override
    public ProgressHUD getCurrentProgressDialog() {
        return progressDialog;
    }

    @Override
    public void dismissProgressDialog() {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public AlertDialog.Builder getConfirmMessageAlertDialog() {
        // Each call replaces the stored builder, and showConfirmDialog builds from the latest one,
        // so the caller must fill this builder before calling showConfirmDialog.
        alertDialogBuilder = new AlertDialog.Builder(this);
        return alertDialogBuilder;
    }

    @Override
    public void showConfirmDialog() {
        // Only one confirm dialog shows at a time: a previous one still on screen is dismissed
        // before the new one is created.
        if ((alertDialog != null) && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // Requires getConfirmMessageAlertDialog to have been called first, since the builder is
        // only assigned there.
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public IWXAPI getIwxapi() {
        return Application.app.getIwxapi();
    }
}

/*
 * Base for page actions, which run either on a worker thread through run or directly through
 * result. Subclasses implement process, may read args through the reader helpers, fill result, and
 * may call showProgress. showProgress records the progress support so that dismissProgress later
 * closes the same HUD. All UI work is posted to the app's UI thread, and a failed run offers a
 * retry that submits the same object again to the async processor.
 */
package com.tortarix.mobile.pages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.util.PackageHelper;
import com.tortarix.mobile.view.ProgressDialogSupport;
import com.tortarix.mobile.view.ProgressHUD;

import org.json.JSONObject;

/**
 * One page action. run() processes it, then ends its progress; a failure shows the error with a
 * retry.
 */
public abstract class ActionProcessor implements Runnable {

    protected JSONObject args;
    protected PackageHelper packageHelper;
    /**
     * Shared by every run of this object; a retry or a second result call writes into the same
     * object, so keys from earlier runs remain.
     */
    protected JSONObject result = new JSONObject();
    /**
     * Set by showProgress and never cleared, so dismissProgress does nothing until progress has
     * been shown once.
     */
    ProgressDialogSupport progressSupport;

    public ActionProcessor(JSONObject args) {
        this.args = args;
        this.packageHelper = Application.app.getPackageHelper();
    }

    public abstract void process() throws Exception;

    @Override
    public void run() {
        try {
            process();
            // Dismissed on both paths, so a shown HUD closes whether process returns or throws.
            dismissProgress();
        } catch (final Exception e) {
            Log.e("ActionProcessor", "Action failed", e);
            dismissProgress();
            Application.app.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Looked up again on the UI thread, so the dialog goes to whatever stage is on
                    // top when it shows, or to the application when no stage activity exists.
                    ProgressDialogSupport support = ApplicationStack.stack().getCurrentProgressDialogSupport();
                    AlertDialog.Builder builder = support.getConfirmMessageAlertDialog();
                    builder.setTitle("错误");
                    // valueOf turns a null message into the text null instead of failing.
                    builder.setMessage(String.valueOf(e.getMessage()));
                    builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retries the whole action, including any steps process finished
                            // before it failed.
                            reRun();
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    support.showConfirmDialog();
                }
            });
        }
    }

    public void reRun() {
        Application.app.getAsyncProcessor().execute(this);
    }

    /**
     * Runs the action at once on this thread and hands back what it put into result; a failure
     * goes to the caller.
     */
    public JSONObject result() {
        // Unlike run, this neither dismisses progress nor shows a dialog; a checked exception is
        // wrapped in a RuntimeException with the same message.
        try {
            process();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return result;
    }

    public void showProgress(final String message) {
        final ProgressDialogSupport support = ApplicationStack.stack().getCurrentProgressDialogSupport();
        // Remembered so that dismissProgress targets this support even if the top stage changes
        // before the action ends.
        progressSupport = support;
        Application.app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressHUD hud = support.getCurrentProgressDialog();
                hud.setMessage(message);
                hud.show();
            }
        });
    }

    void dismissProgress() {
        final ProgressDialogSupport support = progressSupport;
        if (support != null) {
            Application.app.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    support.dismissProgressDialog();
                }
            });
        }
    }

    public String readStringFromArgs(String key, String def) {
        return JSONReader.readString(args, key, def);
    }

    public JSONObject readJSONObjectFromArgs(String key, JSONObject def) {
        return JSONReader.readJSONObject(args, key, def);
    }
}

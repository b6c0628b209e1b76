/*
 * Queues confirmations from any thread and shows each one as a dialog once an activity is resumed.
 * enqueueMsg adds under the queue's lock and posts a drain to the main thread. onActivityResume
 * records the given activity as resumed and, once per underlying application, registers a tracker
 * so that later resumes and pauses update it. showPending drains the whole queue into the current
 * activity, opening every dialog at once.
 */
package com.tortarix.mobile.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tortarix.mobile.Application;

import java.util.LinkedList;

/**
 * Confirmations asked for from any thread. Each shows as a dialog on the activity in front; while no
 * activity of the app is resumed they wait and show at the next resume. OK runs the confirm action.
 */
public class ConfirmNotificationManager {
    static ConfirmNotificationManager manager;

    private final LinkedList<ConfirmMsg> pending = new LinkedList<ConfirmMsg>();
    /**
     * Null while no tracked activity is resumed, so showPending leaves messages queued until the
     * next resume.
     */
    private Activity resumedActivity;
    private android.app.Application trackedApplication;

    public static synchronized ConfirmNotificationManager manager() {
        if (manager == null) {
            manager = new ConfirmNotificationManager();
        }
        return manager;
    }

    public void enqueueMsg(String title, String msg, Runnable onConfirm) {
        synchronized (pending) {
            pending.add(new ConfirmMsg(title, msg, onConfirm));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showPending();
            }
        });
    }

    public void onActivityResume(Application app) {
        // A tracker is registered only when the application object changes, which keeps one
        // tracker per application so resumes are not handled twice.
        if (trackedApplication != app.getApplication()) {
            trackedApplication = app.getApplication();
            trackedApplication.registerActivityLifecycleCallbacks(new ResumeTracker());
        }
        // Sets the activity and drains at once, without waiting for the tracker's next callback.
        resumedActivity = app;
        showPending();
    }

    private void showPending() {
        // With no resumed activity this returns at once; otherwise it stops only when the queue is
        // empty.
        while (resumedActivity != null) {
            final ConfirmMsg msg;
            synchronized (pending) {
                // Each message is taken under the lock and shown outside it, so an enqueueMsg on
                // another thread never waits for dialog creation.
                msg = pending.poll();
            }
            if (msg == null) {
                return;
            }
            // Every queued message gets its own dialog right away, so three pending messages open
            // three stacked dialogs.
            new AlertDialog.Builder(resumedActivity)
                    .setTitle(msg.title)
                    .setMessage(msg.msg)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only OK runs the action; Cancel just closes the dialog.
                            msg.onConfirm.run();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    static class ConfirmMsg {
        final String title;
        final String msg;
        final Runnable onConfirm;

        ConfirmMsg(String title, String msg, Runnable onConfirm) {
            this.title = title;
            this.msg = msg;
            this.onConfirm = onConfirm;
        }
    }

    /**
     * Keeps resumedActivity in step with the app's activities; the other lifecycle events are
     * ignored.
     */
    class ResumeTracker implements android.app.Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            resumedActivity = activity;
            showPending();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Cleared only if the pausing activity is the recorded one, so a late pause of an
            // older activity does not hide the newer one.
            if (resumedActivity == activity) {
                resumedActivity = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}

/*
 * A non-cancelable, title-less Dialog built in code: create stacks a spinner over a text line in a
 * centered vertical layout, and setMessage updates that line or hides it.
 */
package com.tortarix.mobile.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal spinner with a line of text under it.
 */
public class ProgressHUD extends Dialog {

    /**
     * Assigned only in create, so setMessage relies on the HUD having been made through create
     * rather than the bare constructor.
     */
    TextView messageView;

    public ProgressHUD(Context context) {
        super(context);
    }

    public static ProgressHUD create(Context context, String message) {
        ProgressHUD hud = new ProgressHUD(context);
        // requestWindowFeature must come before setContentView, which is why the title is removed
        // before the layout is set.
        hud.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(40, 40, 40, 40);
        layout.addView(new ProgressBar(context));
        hud.messageView = new TextView(context);
        layout.addView(hud.messageView);
        hud.setContentView(layout);
        // Not cancelable, so the back key does not dismiss it; its owner has to call dismiss.
        hud.setCancelable(false);
        hud.setMessage(message);
        return hud;
    }

    public void setMessage(String message) {
        messageView.setText(message);
        // A null or empty message collapses the text view with GONE, so only the spinner shows and
        // no blank line is reserved.
        messageView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
    }
}

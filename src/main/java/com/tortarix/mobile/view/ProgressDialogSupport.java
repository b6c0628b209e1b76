/*
 * Declares what a screen offers for its loading HUD, its confirm dialog (fetch a builder, fill it,
 * then show it) and the IWXAPI instance.
 */
package com.tortarix.mobile.view;

import android.app.AlertDialog;

import com.tencent.mm.sdk.openapi.IWXAPI;

public interface ProgressDialogSupport {

    public ProgressHUD getCurrentProgressDialog();

    public void dismissProgressDialog();

    public AlertDialog.Builder getConfirmMessageAlertDialog();

    public void showConfirmDialog();

    public IWXAPI getIwxapi();
}

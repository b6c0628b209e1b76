/*
 * Runs page-triggered backend jobs against the harness server. InstallApp confirms an update
 * dialog, downloads the APK and starts the package installer, while a failed download only shows a
 * toast. On resume, the app compares the server's version.json with the installed version, and
 * ReportUserName posts a device report. Actions reach PagePlugin.processAction through the top
 * stage activity's web view. Results are observed through started intents, dialogs, toasts, logs,
 * and files the server writes under its dm directory.
 */
package com.tortarix.mobile.backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Environment;

import com.tortarix.mobile.AppHarness;
import com.tortarix.mobile.TortarixMobile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    static CordovaWebView page() {
        return AppHarness.topStageActivity().getWebView();
    }

    /**
     * args is spliced in unquoted, so it must already be a JSON value such as {} or an object with
     * a url.
     */
    static void action(String action, String args) {
        AppHarness.exec(page(), "PagePlugin", "processAction", "[{\"action\":\"" + action + "\",\"args\":" + args + "}]");
    }

    static AlertDialog confirmUpdate() {
        // The dialog appears asynchronously, so the wait requires one that is both present and
        // showing. The title check then confirms it is the update prompt.
        AppHarness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("更新", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    static File dm(String name) {
        return new File(AppHarness.server().getDataDir(), "dm/" + name);
    }

    /**
     * Each poll takes the next started activity and drops it if it does not match, so intents
     * started before the wanted one are consumed. The one-element array carries the match out of
     * the lambda.
     */
    static Intent nextStarted(Predicate<Intent> wanted) {
        Intent[] found = new Intent[1];
        AppHarness.idleUntil(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (i != null && wanted.test(i)) {
                found[0] = i;
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    @Test
    public void installAppDownloadsTheApkAfterConfirmAndStartsTheInstaller() throws Exception {
        TortarixMobile app = AppHarness.launch();
        AppHarness.idleUntil(() -> app.getBackendService() != null, 5000);
        // The first call carries no url and the second an explicit one. Each is confirmed on its
        // own dialog.
        action("InstallApp", "{}");
        confirmUpdate().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        action("InstallApp", "{\"url\":\"http://localhost:8090/v1/mobile/tortarix.apk\"}");
        confirmUpdate().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent installer = nextStarted(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertArrayEquals(Files.readAllBytes(dm("tortarix.apk").toPath()),
                IOUtils.toByteArray(app.getContentResolver().openInputStream(installer.getData())));
        // The downloaded APK must not be left as j.apk on external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "j.apk").exists());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(6024));
    }

    @Test
    public void failedDownloadShowsToastAndStartsNoInstaller() throws Exception {
        TortarixMobile app = AppHarness.launch();
        AppHarness.idleUntil(() -> app.getBackendService() != null, 5000);
        // A localhost url on port 1 is used because its download is expected to fail.
        action("InstallApp", "{\"url\":\"http://localhost:1/tortarix.apk\"}");
        confirmUpdate().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idleUntil(() -> "下载异常, 稍后重试".equals(ShadowToast.getTextOfLatestToast()), 10000);
        Intent next;
        // Drains every activity started so far; none of them may be the installer's ACTION_VIEW.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            assertTrue(!Intent.ACTION_VIEW.equals(next.getAction()));
        }
    }

    @Test
    public void resumeOffersInstallOnlyWhenDmHasANewerVersion() throws Exception {
        String current = new String(Files.readAllBytes(dm("version.json").toPath()), StandardCharsets.UTF_8);
        TortarixMobile app = AppHarness.launch();
        // The launch check logs the newest and installed version codes under UpdateConfirm. Equal
        // codes must raise no dialog.
        AppHarness.idleUntil(() -> logged("newest: 1, installed: 1"), 5000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        try {
            // The replace needs the exact text "version_code": 1 with one space. If the file were
            // formatted differently, nothing would change and the dialog wait would run out.
            Files.write(dm("version.json").toPath(), current.replace("\"version_code\": 1", "\"version_code\": 2")
                    .getBytes(StandardCharsets.UTF_8));
            app.onResume();
            AlertDialog dialog = confirmUpdate();
            assertEquals(app.getString(app.getPackageHelper().getString("tortarix_update_msg")),
                    shadowOf(dialog).getMessage().toString());
        } finally {
            // Restores the dm file even when an assertion fails, because the server keeps serving
            // it to later tests.
            Files.write(dm("version.json").toPath(), current.getBytes(StandardCharsets.UTF_8));
        }
    }

    static boolean logged(String msg) {
        // Only whole messages match, so a log line with extra text does not count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UpdateConfirm")) {
            if (item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void reportUserNamePostsDeviceAndUserToDm() throws Exception {
        AppHarness.launch();
        action("ReportUserName", "{\"user_name\":\"张三\"}");
        File log = dm("device_reports.log");
        // Polls until the log exists and holds the name. The report is then taken from the last
        // line, one JSON object per line.
        AppHarness.idleUntil(() -> log.exists() && read(log).contains("张三"), 5000);
        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        JSONObject report = new JSONObject(lines.get(lines.size() - 1));
        assertEquals("张三", report.getString("user_name"));
        assertEquals(Build.MODEL, report.getJSONObject("device").getString("model"));
        assertEquals("1.0.0", report.getJSONObject("device").getString("app_version"));
    }

    /**
     * Any read error counts as no content, so polling a missing or half-written file keeps waiting
     * instead of failing.
     */
    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}

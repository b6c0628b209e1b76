/*
 * Robolectric tests of how IM messages from the stub server on localhost:8090 reach pages, the
 * mailbox icon and system notifications. Helpers post messages for a user, launch the app with one
 * IMWidget bound to that user, and set which package Robolectric reports as the top task. Another
 * helper scans the scripts run in a stage's WebView for an event carrying a given message id. Each
 * test launches first, then sends, then polls with AppHarness.idleUntil, because events arrive
 * asynchronously. With the app's own package on top, the tests expect page events and no
 * notification; with another package on top, they expect notification 6025.
 */
package com.tortarix.mobile.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.tortarix.mobile.AppHarness;
import com.tortarix.mobile.TortarixMobile;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.util.PackageHelper;
import com.tortarix.mobile.view.StageActivity;
import com.tortarix.mobile.widget.IMWidget;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IMNotificationTest {

    /**
     * Sends a raw request and returns the body decoded as UTF-8. A non-null body is written before
     * the response is read. getInputStream throws on an error status, so a failed server call
     * fails the test instead of returning text.
     */
    public static String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8090" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Posts the message JSON to the user's mailbox and returns the message_id string the server
     * assigns. The other helpers match that id in page scripts and notification extras.
     */
    static String send(String user, String message) throws Exception {
        return new JSONObject(http("POST", "/im/messages.json?u_type=user&uniq_id=" + user, message)).getString("message_id");
    }

    /**
     * The launch config holds a single widget named im, an IMWidget with u_type user and the given
     * uniq_id. Each test uses its own user id, so it only sees messages it sent.
     */
    static TortarixMobile launch(Intent intent, String user) throws Exception {
        return AppHarness.launch(intent, new JSONObject().put("widgets", new org.json.JSONArray()
                .put(new JSONObject().put("name", "im").put("type", "IMWidget").put("uniq_id", user).put("u_type", "user"))));
    }

    static Intent main() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Replaces the task list with one task whose top activity sits in pkg. The tests use their own
     * package for the foreground case and another package for the background case.
     */
    static void topPackage(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Matches a script that contains the quoted event name and "message_id": followed by id and
     * then a non-digit. So id 12 does not match a script carrying 123. The id is matched without
     * quotes, and (?s) lets .* cross newlines.
     */
    static boolean fired(StageActivity stage, String event, String id) {
        for (String js : AppHarness.jsRun(stage.getWebView())) {
            if (js.contains(JSONObject.quote(event)) && js.matches("(?s).*\"message_id\":" + id + "\\D.*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Simulates the page reporting a read through PagePlugin.processAction with
     * LocalMessageReaded. The id goes in as a JSON string and type fills jw_message_type.
     */
    static void readed(StageActivity stage, String id, String type) {
        AppHarness.exec(stage.getWebView(), "PagePlugin", "processAction", "[{\"action\":\"LocalMessageReaded\",\"args\":"
                + "{\"messages\":[{\"message_id\":\"" + id + "\",\"jw_message_type\":\"" + type + "\"}]}}]");
    }

    @Test
    public void newMessageReachesPagesAndFillsMailboxUntilMarkedRead() throws Exception {
        topPackage(RuntimeEnvironment.getApplication().getPackageName());
        TortarixMobile app = launch(main(), "t-read");
        StageActivity stage = AppHarness.topStageActivity();
        String id = send("t-read", "{\"title\":\"你好\"}");

        // The icon is only checked after the NEW_MESSAGE event for this id has fired, since it
        // changes once the message has arrived.
        AppHarness.idleUntil(() -> fired(stage, IMWidget.NEW_MESSAGE, id), 8000);
        IMWidget im = ApplicationStack.stack().getManager().getIMWidget();
        PackageHelper ph = app.getPackageHelper();
        assertEquals(ph.drawable("icon_mailbox_full"), im.icon(ph));
        assertEquals(0, shadowOf(notifications()).size());

        // A local read should restore the empty icon and also clear the message on the server,
        // which the final GET checks.
        readed(stage, id, "message");
        AppHarness.idleUntil(() -> im.icon(ph) == ph.drawable("icon_mailbox"), 5000);
        assertEquals(0, new JSONObject(http("GET", "/im/messages.json?u_type=user&uniq_id=t-read", null))
                .getJSONArray("messages").length());
    }

    @Test
    public void eventsAndMessagesReadOnAnotherDeviceLeaveThePage() throws Exception {
        topPackage(RuntimeEnvironment.getApplication().getPackageName());
        TortarixMobile app = launch(main(), "t-event");
        StageActivity stage = AppHarness.topStageActivity();
        // One item is an event and one a plain message, so NEW_EVENT and NEW_MESSAGE must both
        // fire for their own ids.
        String event = send("t-event", "{\"jw_message_type\":\"event\",\"title\":\"e\"}");
        String message = send("t-event", "{\"title\":\"m\"}");
        AppHarness.idleUntil(() -> fired(stage, IMWidget.NEW_EVENT, event) && fired(stage, IMWidget.NEW_MESSAGE, message), 8000);

        // A stage opened after the items arrived must still receive both of them.
        AppHarness.exec(stage.getWebView(), "PagePlugin", "processAction",
                "[{\"action\":\"web\",\"args\":{\"path\":\"/second.html\"}}]");
        StageActivity second = AppHarness.startNextStage();
        AppHarness.idleUntil(() -> fired(second, IMWidget.NEW_EVENT, event) && fired(second, IMWidget.NEW_MESSAGE, message), 3000);

        IMWidget im = ApplicationStack.stack().getManager().getIMWidget();
        PackageHelper ph = app.getPackageHelper();
        // Marks both items read through the server rather than the page. The first stage should
        // then get EVENT_READED for the event, and the icon should go back to empty.
        http("POST", "/im/readed.json?u_type=user&uniq_id=t-event", "{\"message_id\":" + event + "}");
        http("POST", "/im/readed.json?u_type=user&uniq_id=t-event", "{\"message_id\":" + message + "}");
        AppHarness.idleUntil(() -> fired(stage, IMWidget.EVENT_READED, event) && im.icon(ph) == ph.drawable("icon_mailbox"), 8000);
    }

    @Test
    public void everyStageFromTheWidgetGetsTheMailbox() throws Exception {
        launch(main(), "t-menu");
        // Two rounds of opening second.html with from im. Each new stage's options menu is created
        // twice yet must hold exactly one item, so a repeat call adds no duplicate.
        for (int i = 0; i < 2; i++) {
            AppHarness.exec(AppHarness.topStageActivity().getWebView(), "PagePlugin", "processAction",
                    "[{\"action\":\"web\",\"args\":{\"path\":\"/second.html\",\"from\":\"im\"}}]");
            StageActivity stage = AppHarness.startNextStage();
            MenuWrapper menu = new MenuWrapper(new RoboMenu(stage));
            stage.onCreateOptionsMenu(menu);
            stage.onCreateOptionsMenu(menu);
            assertEquals(1, menu.size());
        }
    }

    @Test
    public void messageInBackgroundPostsNotificationWhoseTapOpensIt() throws Exception {
        // Another package on top, so the new message should post notification 6025 instead of only
        // reaching pages.
        topPackage("com.example.other");
        TortarixMobile closed = launch(main(), "t-notify");
        String id = send("t-notify", "{\"title\":\"新订单\",\"memo\":{\"order\":7}}");
        AppHarness.idleUntil(() -> shadowOf(notifications()).getNotification(6025) != null, 8000);
        Notification n = shadowOf(notifications()).getNotification(6025);
        // The tap intent stored in the notification carries the memo as a JSON string under
        // message_memo.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("{\"order\":7}", tap.getStringExtra("message_memo"));

        topPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Tap delivered to the running instance: onNewIntent opens a new stage, which must receive
        // MESSAGE_CLICKED for the id.
        closed.onNewIntent(tap);
        StageActivity reloaded = AppHarness.startNextStage();
        AppHarness.idleUntil(() -> fired(reloaded, IMWidget.MESSAGE_CLICKED, id), 8000);

        // Then a cold start from the same tap intent. The stopped activity is replaced, and the
        // launch records notification 6025 and the message id as the stanza's notification id.
        ShadowInstrumentation.getInstrumentation().callActivityOnStop(closed);
        topPackage(RuntimeEnvironment.getApplication().getPackageName());
        TortarixMobile app = launch(tap, "t-notify");
        assertEquals(Integer.valueOf(6025), app.getFromNotification());
        assertEquals(Long.valueOf(id), app.getCurrentStanza().getNotificationID());
        StageActivity stage = AppHarness.topStageActivity();
        AppHarness.idleUntil(() -> fired(stage, IMWidget.MESSAGE_CLICKED, id), 8000);

        // Reading the clicked message should clear every posted notification.
        readed(stage, id, "message");
        AppHarness.idleUntil(() -> shadowOf(notifications()).size() == 0, 5000);
    }

    @Test
    public void brokenNotificationDataLaunchesAsAPlainStart() throws Exception {
        // Unparseable notification_data must not stop the launch. Both the notification id and the
        // stanza id fall back to -1, as on a plain start.
        Intent tap = main().putExtra("from_notification", true).putExtra("notification_data", "{broken")
                .putExtra("notify_id", 6025);
        TortarixMobile app = launch(tap, "t-broken");
        assertEquals(Integer.valueOf(-1), app.getFromNotification());
        assertEquals(Long.valueOf(-1), app.getCurrentStanza().getNotificationID());
        assertNotNull(AppHarness.topStageActivity());
    }
}

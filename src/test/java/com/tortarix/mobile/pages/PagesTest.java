/*
 * Robolectric tests of the PagePlugin actions that drive the stage stack. call runs a plugin
 * method through AppHarness.exec and returns the callback script for that call; its second
 * argument is true on success and false with an error text on failure. An action that opens a page
 * only queues an activity, so startNextStage must create it before its WebView can be checked.
 * ApplicationStack tracks open stages and the current AppSession. The tests cover navigation,
 * named sessions, unknown actions, session info and tokens, result actions, sequences, events,
 * croutons, page finish and open-url intents.
 */
package com.tortarix.mobile.pages;

import static com.tortarix.mobile.AppHarness.idleUntil;
import static com.tortarix.mobile.AppHarness.jsRun;
import static com.tortarix.mobile.AppHarness.loadedUrls;
import static com.tortarix.mobile.AppHarness.startNextStage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import com.tortarix.mobile.AppHarness;
import com.tortarix.mobile.TortarixMobile;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.plugins.NebulaApp;
import com.tortarix.mobile.view.Stage;
import com.tortarix.mobile.view.StageActivity;
import com.tortarix.mobile.widget.IMWidget;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    static final String HOST = "http://localhost:8090";

    /**
     * args is a JSON array of arguments. The returned callback is looked up by the id exec hands
     * back, so it belongs to this call only.
     */
    static String call(StageActivity page, String action, String args) {
        String id = AppHarness.exec(page.getWebView(), "PagePlugin", action, args);
        return AppHarness.callbackFor(page.getWebView(), id);
    }

    static String web(String path) {
        // Builds one web action. path is spliced in raw, so it must not contain quotes.
        return "{\"action\":\"web\",\"args\":{\"path\":\"" + path + "\"}}";
    }

    static int stages() {
        return ApplicationStack.stack().getAppStages().size();
    }

    @Test
    public void webOpensStagePageBackClosesItAndContextOpensNamedSession() {
        AppHarness.launch();
        StageActivity index = AppHarness.topStageActivity();
        // A successful web action answers ', true, in its callback.
        assertTrue(call(index, "processAction", "[" + web("/second.html") + "]").contains("', true,"));
        StageActivity second = startNextStage();
        assertTrue(loadedUrls(second.getWebView()).contains(HOST + "/second.html"));
        assertEquals(2, stages());
        // pageBack finishes the stage and removes it from the stack, dropping the count from 2 to
        // 1.
        call(second, "pageBack", "[]");
        assertTrue(second.isFinishing());
        assertEquals(1, stages());

        // pageJump and the page_back action take the same paths as web and pageBack.
        call(index, "pageJump", "[\"web\",{\"path\":\"/second.html\"}]");
        StageActivity jumped = startNextStage();
        call(jumped, "processAction", "[{\"action\":\"page_back\",\"args\":{}}]");
        assertTrue(jumped.isFinishing());

        // new_session opens the page under a session named other whose host is HOST/other, so
        // /second.html loads as /other/second.html. That session becomes current and is the one
        // AppSession.loadByName returns.
        call(index, "processActionWithContext", "[" + web("/second.html") + ",{\"new_session\":\"other\",\"host\":\"" + HOST + "/other\"}]");
        StageActivity other = startNextStage();
        assertEquals("other", ApplicationStack.stack().topStage().getAppSession().getName());
        assertTrue(loadedUrls(other.getWebView()).contains(HOST + "/other/second.html"));
        assertTrue(AppSession.loadByName("other") == ApplicationStack.stack().currentAppSession());
        call(other, "pageBack", "[]");
        assertEquals("default", ApplicationStack.stack().currentAppSession().getName());
        // The same round again, closed with the hardware back key this time, must also restore the
        // default session.
        call(index, "processActionWithContext", "[" + web("/second.html") + ",{\"new_session\":\"other\",\"host\":\"" + HOST + "/other\"}]");
        startNextStage().onBackPressed();
        assertEquals("default", ApplicationStack.stack().currentAppSession().getName());

        // An unknown action, an unknown result action and an empty argument array each answer
        // false with a message.
        String answer = call(index, "processAction", "[{\"action\":\"Nope\",\"args\":{}}]");
        assertTrue(answer, answer.contains("', false, \"Action named: ") && answer.contains("not found"));
        assertTrue(call(index, "processResultAction", "[{\"action\":\"FlyAway\",\"args\":{}}]").endsWith("', false, \"Action named: FlyAway, not found\");"));
        assertTrue(call(index, "processAction", "[]").endsWith("', false, \"Invalid action\");"));
    }

    @Test
    public void sessionInfoTokenResultAndResetStack() throws Exception {
        AppHarness.launch();
        StageActivity index = AppHarness.topStageActivity();
        AppSession session = ApplicationStack.stack().currentAppSession();
        // load_info fetches the path and stores the reply under memo info; the stub reply's action
        // field is DispatchEvent.
        call(index, "processAction", "[{\"action\":\"load_info\",\"args\":{\"path\":\"/actions/hello.json\"}}]");
        idleUntil(() -> session.memo.has("info"), 5000);
        assertEquals("DispatchEvent", session.memo.getJSONObject("info").getString("action"));
        // RecordInfo should add user to the info object already stored.
        call(index, "processAction", "[{\"action\":\"RecordInfo\",\"args\":{\"user\":\"u1\"}}]");
        idleUntil(() -> session.memo.optJSONObject("info").has("user"), 5000);

        call(index, "processAction", "[" + web("/second.html") + "]");
        StageActivity second = startNextStage();
        // RecordToken stores token and csrf, then finishes the stage with RESULT_WITH_ACTION. The
        // token shows up as the NativePages-Token header on requests the session builds.
        call(second, "processAction", "[{\"action\":\"RecordToken\",\"args\":{\"token\":\"t1\",\"csrf\":\"c1\",\"done\":" + web("/third.html") + "}}]");
        assertTrue(second.isFinishing());
        assertEquals(Stage.RESULT_WITH_ACTION, shadowOf(second).getResultCode());
        assertEquals("c1", session.getCsrf());
        assertEquals("t1", session.getRequest("/x").getFirstHeader("NativePages-Token").getValue());
        // Delivering the result drops the stack to one. The done action then runs and opens
        // third.html, making it two again.
        AppHarness.deliverResult(second);
        assertEquals(1, stages());
        idleUntil(() -> stages() == 2, 5000);
        assertTrue(loadedUrls(startNextStage().getWebView()).contains(HOST + "/third.html"));

        // ResetStack finishes the current stages and leaves one fresh stage loading index.html.
        call(index, "processAction", "[{\"action\":\"ResetStack\",\"args\":{}}]");
        assertTrue(index.isFinishing());
        assertEquals(1, stages());
        assertTrue(loadedUrls(startNextStage().getWebView()).contains(HOST + "/index.html"));
    }

    @Test
    public void sequenceOpensPagesInOrderAndEventReachesEveryPage() {
        AppHarness.launch();
        StageActivity index = AppHarness.topStageActivity();
        // Sequence runs its actions in order, so stage 1 holds second.html and stage 2 holds
        // third.html.
        call(index, "processAction", "[{\"action\":\"Sequence\",\"args\":{\"actions\":[" + web("/second.html") + "," + web("/third.html") + "]}}]");
        idleUntil(() -> stages() == 3, 5000);
        List<Stage> list = ApplicationStack.stack().getAppStages();
        assertEquals("/second.html", list.get(1).getArgs().optString("path"));
        assertEquals("/third.html", list.get(2).getArgs().optString("path"));
        // Both queued activities must be created so that their WebViews exist for the event check.
        startNextStage();
        startNextStage();

        // A DispatchEvent sent from index must reach every stage, index included, with its name
        // and memo.
        call(index, "processAction", "[{\"action\":\"DispatchEvent\",\"args\":{\"name\":\"demo.ping\",\"memo\":{\"n\":1}}}]");
        for (Stage stage : list) {
            idleUntil(() -> jsRun(stage.getWebView()).stream().anyMatch(js -> js.contains("\"demo.ping\"") && js.contains("{\"n\":1}")), 5000);
        }
        list.get(2).getStageActivity().onBackPressed();
        assertEquals("/second.html", ApplicationStack.stack().topStage().getArgs().optString("path"));
    }

    /**
     * Depth-first search for a TextView whose text equals text exactly; it returns the first match
     * or null. The loop condition rechecks ViewGroup on each pass, so leaf views end the search at
     * once.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void showMessageShowsCroutonWhoseTapReachesImWidget() throws Exception {
        // Starts the stub server before launch, so a message for user pages exists when the widget
        // starts.
        AppHarness.server();
        HttpURLConnection post = (HttpURLConnection) new URL(HOST + "/im/messages.json?uniq_id=pages&u_type=user").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("{\"title\":\"hi\"}".getBytes("UTF-8"));
        String id = new JSONObject(IOUtils.toString(post.getInputStream(), "UTF-8")).getString("message_id");
        JSONObject im = new JSONObject("{\"name\":\"im\",\"type\":\"IMWidget\",\"uniq_id\":\"pages\",\"u_type\":\"user\"}");
        AppHarness.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), new JSONObject().put("widgets", new JSONArray().put(im)));
        StageActivity index = AppHarness.topStageActivity();
        // ShowMessage below refers to this id, so the widget must have received it first.
        idleUntil(() -> jsRun(index.getWebView()).stream().anyMatch(js -> js.contains(IMWidget.NEW_MESSAGE)), 10000);
        View decor = index.getWindow().getDecorView();

        // Without message_id, no crouton appears.
        call(index, "processAction", "[{\"action\":\"ShowMessage\",\"args\":{\"title\":\"无ID\"}}]");
        assertNull(withText(decor, "无ID"));
        // With duration 1, the crouton must be gone after 2000 ms of main-looper time.
        call(index, "processAction", "[{\"action\":\"ShowMessage\",\"args\":{\"title\":\"一秒\",\"message_id\":\"" + id + "\",\"duration\":1}}]");
        idleUntil(() -> withText(decor, "一秒") != null, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(withText(decor, "一秒"));
        call(index, "processAction", "[{\"action\":\"ShowMessage\",\"args\":{\"title\":\"新消息\",\"message_id\":\"" + id + "\"}}]");
        idleUntil(() -> withText(decor, "新消息") != null, 5000);
        // The tap may land on a parent rather than on the TextView itself, so the code climbs
        // parents until one has a click listener. Tapping it must send MESSAGE_CLICKED to the
        // page.
        View tapped = withText(decor, "新消息");
        while (!tapped.hasOnClickListeners()) tapped = (View) tapped.getParent();
        tapped.performClick();
        idleUntil(() -> jsRun(index.getWebView()).stream().anyMatch(js -> js.contains(IMWidget.MESSAGE_CLICKED)), 5000);
    }

    @Test
    public void pageFinishRecordsUrlAndEndsLoadingWithWeinreAndCurrentApp() throws Exception {
        // force_debug is needed for the debug script check below.
        AppHarness.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), new JSONObject().put("force_debug", true));
        StageActivity index = AppHarness.topStageActivity();
        assertTrue(index.getCurrentProgressDialog().isShowing());
        // onPageFinished must store the URL with its fragment, hide the progress dialog shown
        // since launch, and run a script naming target-script-min.js.
        index.getWebView().getWebViewClient().onPageFinished(index.getWebView(), HOST + "/index.html#top");
        assertEquals(HOST + "/index.html#top", ApplicationStack.stack().topStage().getCurrentURL());
        assertFalse(index.getCurrentProgressDialog().isShowing());
        assertTrue(jsRun(index.getWebView()).stream().anyMatch(js -> js.contains("target-script-min.js")));

        // /android/current_app.json is answered locally with NebulaApp().info().
        WebResourceResponse resp = index.getWebView().getWebViewClient().shouldInterceptRequest(index.getWebView(), HOST + "/android/current_app.json");
        assertEquals(new NebulaApp().info().toString(), IOUtils.toString(resp.getData(), "UTF-8"));
    }

    @Test
    public void openUrlOpensItsPathAtStartAndWhileRunning() {
        // Three slashes give an empty host, while the later two-slash form parses third.html as
        // the host. The tests expect both to load HOST plus that name as the path.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.tortarix.mobile:///second.html")).addCategory(Intent.CATEGORY_BROWSABLE);
        TortarixMobile app = AppHarness.launch(link, null);
        StageActivity first = AppHarness.topStageActivity();
        assertTrue(loadedUrls(first.getWebView()).contains(HOST + "/second.html"));

        // A link arriving while running finishes the current stage and replaces it, so exactly one
        // stage remains.
        app.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.tortarix.mobile://third.html")).addCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(first.isFinishing());
        assertTrue(loadedUrls(startNextStage().getWebView()).contains(HOST + "/third.html"));
        assertEquals(1, stages());
    }
}

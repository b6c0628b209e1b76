/*
 * Robolectric tests of actions that call the server and act on its reply. net_get and net_post run
 * the action the server answers with and keep csrf and cookie in step. A failed request shows an
 * error dialog whose retry issues a new request. cache_js and preload_js store assets that are
 * served by md5 URL or kept in the session across a relaunch. fromPage asks a stage's
 * WebViewClient to intercept a URL and returns the body, or null when the request would go to the
 * network.
 */
package com.tortarix.mobile.pages;

import static com.tortarix.mobile.AppHarness.idleUntil;
import static com.tortarix.mobile.AppHarness.jsRun;
import static com.tortarix.mobile.AppHarness.loadedUrls;
import static com.tortarix.mobile.pages.PagesTest.HOST;
import static com.tortarix.mobile.pages.PagesTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;

import com.tortarix.mobile.AppHarness;
import com.tortarix.mobile.asset_cache.Asset;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.view.StageActivity;
import com.tortarix.stubserver.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerActionsTest {

    static String fromPage(StageActivity page, String url) throws Exception {
        WebResourceResponse resp = page.getWebView().getWebViewClient().shouldInterceptRequest(page.getWebView(), url);
        return resp == null ? null : IOUtils.toString(resp.getData(), "UTF-8");
    }

    @Test
    public void netGetAndPostRunAnsweredActionKeepingCsrfAndCookie() throws Exception {
        AppHarness.launch();
        StageActivity index = AppHarness.topStageActivity();
        // The stub answer to /actions/second.json should open a second stage loading second.html.
        call(index, "processAction", "[{\"action\":\"net_get\",\"args\":{\"path\":\"/actions/second.json\"}}]");
        idleUntil(() -> ApplicationStack.stack().getAppStages().size() == 2, 5000);
        StageActivity second = AppHarness.startNextStage();
        assertTrue(loadedUrls(second.getWebView()).contains(HOST + "/second.html"));

        AppSession session = ApplicationStack.stack().currentAppSession();
        String csrf = session.getCsrf();
        // The csrf must carry a csrf- prefix, and the cookie holds the rest; for example, csrf
        // csrf-abc pairs with _tortarix_session=abc.
        assertTrue(csrf, csrf.startsWith("csrf-"));
        assertTrue(CookieManager.getInstance().getCookie(HOST).contains("_tortarix_session=" + csrf.substring(5)));

        // net_post must keep the csrf unchanged and send it as the NativePages-CSRF header.
        call(second, "processAction", "[{\"action\":\"net_post\",\"args\":{\"path\":\"/actions/hello.json\",\"params\":{\"a\":1}}}]");
        idleUntil(() -> jsRun(second.getWebView()).stream().anyMatch(js -> js.contains("\"demo.hello\"")), 5000);
        assertEquals(csrf, session.getCsrf());
        assertEquals(csrf, session.getRequest("/x").getFirstHeader("NativePages-CSRF").getValue());

        // A one-element array lets the handler lambda hand the body back. Port 0 takes a free
        // loopback port, and the session's host is pointed there so the next net_post hits it.
        // Replying with RecordInfo gives the action a valid answer.
        String[] body = new String[1];
        HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        echo.createContext("/", ex -> {
            body[0] = new String(StubServer.readBody(ex), StandardCharsets.UTF_8);
            StubServer.sendJSON(ex, 200, "{\"action\":\"RecordInfo\",\"args\":{}}");
        });
        echo.start();
        session.setHost("http://localhost:" + echo.getAddress().getPort());
        call(second, "processAction", "[{\"action\":\"net_post\",\"args\":{\"path\":\"/x.json\",\"params\":{\"name\":\"张三\"}}}]");
        idleUntil(() -> body[0] != null, 5000);
        echo.stop(0);
        // params must arrive as a JSON body with the non-ASCII text intact.
        assertEquals("{\"name\":\"张三\"}", body[0]);
    }

    @Test
    public void failingActionEndsProgressAndShowsErrorWithRetry() {
        AppHarness.launch();
        StageActivity index = AppHarness.topStageActivity();
        // /actions/missing.json gets a 404 from the stub, which must end the progress dialog and
        // show an error naming the code.
        call(index, "processAction", "[{\"action\":\"net_get\",\"args\":{\"path\":\"/actions/missing.json\"}}]");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertTrue(shadowOf(error).getMessage().toString().contains("404"));
        assertFalse(index.getCurrentProgressDialog().isShowing());

        // The positive button retries, which must raise a new dialog and open no stage.
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != error, 5000);
        assertNotSame(error, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, ApplicationStack.stack().getAppStages().size());
    }

    @Test
    public void cacheJsAnswersAssetsByMd5AlsoAfterRestart() throws Exception {
        AppHarness.launch();
        String source = FileUtils.readFileToString(new File("stubs/data/assets/app.js"), "UTF-8");
        // The asset URL embeds the md5 of the stub app.js, so only that exact name is served. A
        // wrong hash such as 0123 gets null.
        String url = HOST + "/assets/app-" + DigestUtils.md5Hex(source) + ".js";
        String sync = "[{\"action\":\"cache_js\",\"args\":{\"path\":\"/native_pages/cache_js\",\"done\":{\"action\":\"RecordInfo\",\"args\":{\"synced\":1}}}}]";
        call(AppHarness.topStageActivity(), "processAction", sync);
        idleUntil(() -> ApplicationStack.stack().currentAppSession().memo.has("info"), 5000);
        assertEquals(source, fromPage(AppHarness.topStageActivity(), url));
        assertNull(fromPage(AppHarness.topStageActivity(), HOST + "/assets/app-0123.js"));

        // After a relaunch the stored copy must be served before any sync, and syncing again must
        // keep it.
        AppHarness.launch();
        assertEquals(source, fromPage(AppHarness.topStageActivity(), url));
        call(AppHarness.topStageActivity(), "processAction", sync);
        idleUntil(() -> ApplicationStack.stack().currentAppSession().memo.has("info"), 5000);
        assertEquals(source, fromPage(AppHarness.topStageActivity(), url));
    }

    @Test
    public void preloadJsKeepsSessionAssetsAcrossRestart() throws Exception {
        AppHarness.launch();
        call(AppHarness.topStageActivity(), "processAction", "[{\"action\":\"preload_js\",\"args\":{\"path\":\"/native_pages/preload_js\",\"done\":{\"action\":\"RecordInfo\",\"args\":{}}}}]");
        idleUntil(() -> ApplicationStack.stack().currentAppSession().memo.has("info"), 5000);

        AppHarness.launch();
        Asset css = null;
        // Keeps the last asset named app.css. If none is found, css stays null and the asserts
        // below throw.
        for (Asset asset : ApplicationStack.stack().currentAppSession().assets) {
            if (asset.getName().equals("app.css")) css = asset;
        }
        String source = FileUtils.readFileToString(new File("stubs/data/assets/app.css"), "UTF-8");
        assertEquals(DigestUtils.md5Hex(source), css.getMd5());
        assertEquals(source, css.getSource());
    }
}

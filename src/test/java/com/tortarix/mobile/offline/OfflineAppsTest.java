/*
 * Robolectric tests of the offline web-app cache. After launch, page and asset requests should be
 * answered by the top stage's WebViewClient from stored copies, which the tests check through
 * shouldInterceptRequest. Expected contents are read from the stub server's web_apps/sources
 * directory, and web-code names come from the dependency manager. The tests cover a rendered app
 * page, a truncated state file with the dm unreachable, a source that fails its md5 check, preload
 * matching and development mode.
 */
package com.tortarix.mobile.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;

import com.tortarix.mobile.AppHarness;
import com.tortarix.mobile.view.StageActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineAppsTest {
    /**
     * A null response means the client leaves the request to the network, so a null result is how
     * the tests assert "not served offline".
     */
    public static String fetch(String path) throws IOException {
        CordovaWebView wv = AppHarness.topStageActivity().getWebView();
        WebResourceResponse r = shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, "http://localhost:8090" + path);
        return r == null ? null : IOUtils.toString(r.getData(), "utf-8");
    }

    static String source(String name) throws IOException {
        return FileUtils.readFileToString(new File(AppHarness.server().getDataDir(), "web_apps/sources/" + name), "utf-8");
    }

    static List<String> names(List<WebCode> codes) {
        List<String> names = new ArrayList<String>();
        for (WebCode c : codes) names.add(c.getName());
        return names;
    }

    @Test
    public void launchLoadsWebAppsAndServesThemAgainAfterRestartWithDmDown() throws Exception {
        AppHarness.launch();
        CordovaWebView wv = AppHarness.topStageActivity().getWebView();
        // Records csrf-1 in the session, so the rendered page must embed it in its csrf-token meta
        // tag.
        AppHarness.exec(wv, "PagePlugin", "processAction", "[{\"action\":\"RecordToken\",\"args\":{\"csrf\":\"csrf-1\"}}]");
        AppHarness.idleUntil(() -> "csrf-1".equals(wv.getStage().getAppSession().getCsrf()), 5000);

        String page = fetch("/apps/demo");
        assertTrue(page, page.contains("<html lang=\"zh-cn\">") && page.contains("name=\"csrf-token\" content=\"csrf-1\""));
        assertTrue(page, page.contains("<meta name=\"viewport\" content=\"width=device-width\">"));
        assertTrue(page, page.contains("<link rel=\"stylesheet\" href=\"/assets/app.css\">\n</head>"));
        assertTrue(page, page.contains("<body>\n<script src=\"/assets/app.js\"></script>"));
        assertTrue(page, page.contains("<script src=\"https://cdn.example/lib.js\"></script>"));
        assertEquals(source("app.js"), fetch("/assets/app.js"));

        // a state file cut short by an interrupted save
        File state = new File(OfflineAppManager.manager().getRootDir(), "dependency_manager/data.json");
        // Keeps only the first 20 characters, so data.json is no longer complete JSON. The
        // launches after this, one with dm at an unreachable localhost:1, must still start and
        // serve the cached page and CSS.
        FileUtils.writeStringToFile(state, FileUtils.readFileToString(state, "utf-8").substring(0, 20), "utf-8");
        AppHarness.launch();
        AppHarness.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                new JSONObject().put("offline", new JSONObject().put("dm", "http://localhost:1")));
        assertNotNull(AppHarness.topStageActivity());
        assertTrue(fetch("/apps/demo").contains("<script src=\"/assets/app.js\"></script>"));
        assertEquals(source("app.css"), fetch("/assets/app.css"));
    }

    @Test
    public void sourceWhoseMd5DoesNotMatchIsNotKept() throws Exception {
        File bad = new File(AppHarness.server().getDataDir(), "web_apps/sources/bad.js");
        // The bytes include a lone 0xE9. The file is removed in finally, so later tests see only
        // app.css and app.js. bad.js must then be neither listed nor served.
        FileUtils.writeByteArrayToFile(bad, new byte[] {'v', '=', (byte) 0xE9, ';'});
        try {
            AppHarness.launch();
        } finally {
            bad.delete();
        }
        assertEquals(List.of("app.css", "app.js"), names(OfflineAppManager.manager().getDependencyManager().getWebCodes()));
        assertNull(fetch("/assets/bad.js"));
    }

    @Test
    public void preloadsMatchSavedCodesIgnoringCaseAndSkipUnknownNames() throws Exception {
        AppHarness.launch();
        // Only app.js of the saved codes is expected among the preloads.
        assertEquals(List.of("app.js"), names(OfflineAppManager.manager().getDependencyManager().getPreloads()));
    }

    @Test
    public void developmentLoadsButAnswersNothingOffline() throws Exception {
        AppHarness.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                new JSONObject().put("development", true));
        // In development mode both codes still load, but nothing is intercepted.
        assertEquals(2, OfflineAppManager.manager().getDependencyManager().getWebCodes().size());
        assertNull(fetch("/apps/demo"));
        assertNull(fetch("/assets/app.js"));
    }
}

/*
 * Robolectric tests of the settings screens. ShowSetting opens MainSettingActivity, which shows
 * version and server-monitor figures. Its offline button opens OfflineDetailActivity, whose reload
 * fetches web codes again and reports the outcome in a toast. startNext waits for the next queued
 * activity intent, checks its class and builds it through Robolectric. text and click find views
 * by resource id name, and field reads private fields by reflection.
 */
package com.tortarix.mobile.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.tortarix.mobile.AppHarness;
import com.tortarix.mobile.backend.ServerMonitor;
import com.tortarix.mobile.offline.OfflineAppsTest;
import com.tortarix.mobile.view.setting.MainSettingActivity;
import com.tortarix.mobile.view.setting.OfflineDetailActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    /**
     * Matches a yyyy-MM-dd HH:mm:ss timestamp.
     */
    static final String DATE = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

    /**
     * Consumes the queued intent, so each call gets the next started activity; setup drives the
     * activity through to resumed.
     */
    static <T extends Activity> T startNext(Class<T> clz) {
        AppHarness.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(clz.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(clz, i).setup().get();
    }

    static String text(Activity a, String id) {
        return ((TextView) a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()))).getText().toString();
    }

    static void click(Activity a, String id) {
        a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName())).performClick();
    }

    /**
     * getDeclaredField searches only the object's own class, not its superclasses.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void showSettingThenOfflineDetailThenReload() throws Exception {
        AppHarness.launch();
        // Waits for monitor data, so the response time and check time fields are filled when the
        // screen opens.
        AppHarness.idleUntil(() -> ServerMonitor.lastRequestData() != null, 10000);
        AppHarness.exec(AppHarness.topStageActivity().getWebView(), "PagePlugin", "processAction",
                "[{\"action\":\"ShowSetting\",\"args\":{}}]");
        MainSettingActivity setting = startNext(MainSettingActivity.class);
        assertEquals("1.0.0", text(setting, "setting_detail_version"));
        assertEquals("1", text(setting, "setting_major_version"));
        assertTrue(text(setting, "setting_server_resp").matches("\\d+ms"));
        assertTrue(text(setting, "setting_server_resp_checked").matches(DATE));
        assertTrue(text(setting, "setting_content_length").matches("\\d+ (bytes|KB|MB)"));

        click(setting, "view_offline");
        OfflineDetailActivity detail = startNext(OfflineDetailActivity.class);
        // SimpleDateFormat uses the default time zone, so the expected string is built the same
        // way the screen would format it locally.
        String version = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(1700000000L * 1000));
        assertEquals(version, text(detail, "offline_version"));
        String firstCheck = text(detail, "offline_last_check");
        // The last-check time must be a real timestamp, not one left at the 1970 epoch.
        assertTrue(firstCheck.matches(DATE) && !firstCheck.startsWith("1970"));

        File appJs = new File(AppHarness.server().getDataDir(), "web_apps/sources/app.js");
        String before = FileUtils.readFileToString(appJs, "utf-8");
        assertEquals(before, OfflineAppsTest.fetch("/assets/app.js"));
        // Changes the server's app.js before reloading and restores it in finally, so other tests
        // read the original. After reload the cached copy must hold the new text.
        FileUtils.writeStringToFile(appJs, "var board = 2;", "utf-8");
        try {
            click(detail, "reload_offline");
            AppHarness.idleUntil(() -> "缓存载入成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
        } finally {
            FileUtils.writeStringToFile(appJs, before, "utf-8");
        }
        assertEquals("var board = 2;", OfflineAppsTest.fetch("/assets/app.js"));
        Object hud = field(detail, "progressHUD");
        // The HUD message must report the loaded size in KB, and the two web codes must remain.
        assertTrue(((TextView) field(hud, "messageView")).getText().toString().matches("载入缓存: \\d+KB"));
        assertEquals(2, com.tortarix.mobile.offline.OfflineAppManager.manager().getDependencyManager().getWebCodes().size());
    }

    @Test
    public void reloadWithDmDownShowsNetworkError() throws Exception {
        AppHarness.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                new JSONObject().put("offline", new JSONObject().put("dm", "http://localhost:1")));
        // Built directly with dm unreachable, so the reload must fail with the network-error
        // toast.
        OfflineDetailActivity detail = Robolectric.buildActivity(OfflineDetailActivity.class).setup().get();
        click(detail, "reload_offline");
        AppHarness.idleUntil(() -> "网络异常, 请稍后重试".equals(ShadowToast.getTextOfLatestToast()), 5000);
    }
}

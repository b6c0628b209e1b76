/*
 * Tests the GPS helper that the backend service runs when the app is launched with gps_helper set.
 * A location keeper starts and stops location updates depending on whether the app's package holds
 * the top running task, unless an adaptor decides instead. While running, it shows a notification
 * with the update time. Fixes are planted as last known locations in the shadow LocationManager,
 * and the foreground is faked through ActivityManager's task list. The page reads the newest fix
 * through the Geolocation plugin's getLocation.
 */
package com.tortarix.mobile.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.tortarix.mobile.AppHarness;
import com.tortarix.mobile.backend.BackendService;

import java.util.Collections;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GpsHelperTest {
    final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Read by the adaptor lambda. It is volatile so a change made by the test is seen wherever the
     * keeper calls the adaptor.
     */
    volatile boolean keep;

    @After
    public void stopService() {
        if (BackendService.getService() != null) {
            BackendService.getService().onDestroy();
        }
    }

    /**
     * The app counts as in front only when the single running task's top activity belongs to its
     * package. Passing another package puts it in the background.
     */
    void front(String pkg) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Top");
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /**
     * Longitude is always 121.5, and the fix is stamped with the current time. networkLocationType
     * marks a network fix as wifi or cell; null leaves it unmarked, as for GPS.
     */
    void fix(String provider, double lat, String networkType) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(121.5);
        l.setTime(System.currentTimeMillis());
        if (networkType != null) {
            Bundle extras = new Bundle();
            extras.putString("networkLocationType", networkType);
            l.setExtras(extras);
        }
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, l);
    }

    CordovaWebView launch() throws Exception {
        AppHarness.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                new JSONObject().put("gps_helper", true));
        return AppHarness.topStageActivity().getWebView();
    }

    /**
     * Returns null when no helper notification is posted.
     */
    static String notificationText() {
        Notification n = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(JBDLocationManager.LocationNotificaitonID);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    static JSONObject pageLocation(CordovaWebView wv) throws Exception {
        // Runs getLocation, requires the success flag, and parses the outermost braces of the
        // callback as the location.
        String cb = AppHarness.callbackFor(wv, AppHarness.exec(wv, "Geolocation", "getLocation", "[]"));
        assertTrue(cb, cb.contains("', true, "));
        return new JSONObject(cb.substring(cb.indexOf("{"), cb.lastIndexOf("}") + 1));
    }

    @Test
    public void helperRunsWhileInFrontAndAnswersThePage() throws Exception {
        front(ctx.getPackageName());
        fix(LocationManager.GPS_PROVIDER, 31.2, null);
        CordovaWebView wv = launch();

        // Finishing a page load must inject the helper script, which itself calls
        // Geolocation.getLocation.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "http://localhost:8090/index.html");
        assertTrue(AppHarness.jsRun(wv).contains("javascript:" + JLocationHelper.helper().getGeolocation()));
        assertTrue(JLocationHelper.helper().getGeolocation().contains("\"Geolocation\", \"getLocation\""));

        // String.valueOf turns a missing notification into "null", so the match fails until the
        // first fix shows its time.
        AppHarness.idleUntil(() -> String.valueOf(notificationText()).matches("更新时间: \\d\\d时.*"), 10000);
        JSONObject loc = pageLocation(wv);
        assertEquals(31.2, loc.getDouble("latitude"), 1e-9);
        assertEquals(121.5, loc.getDouble("longitude"), 1e-9);
        assertEquals("gps", loc.getString("locationType"));

        // Moving another package to the front must remove the notification and stop all location
        // updates.
        front("com.example.other");
        AppHarness.idleUntil(() -> notificationText() == null, 10000);
        assertFalse(BackendService.getService().getLocationManager().isAnyLocationRunning());
    }

    @Test
    public void adaptorDecidesOverTheFrontRule() throws Exception {
        front("com.example.other");
        CordovaWebView wv = launch();
        LocationManagerInterface manager = BackendService.getService().getLocationManager();
        keep = true;
        // With the app in the background, an adaptor answering true must start the helper anyway.
        // No fix is planted, so the time reads as unknown.
        manager.getLocationKeeper().setAdaptor(() -> keep);

        AppHarness.idleUntil(() -> manager.isAnyLocationRunning() && notificationText() != null, 10000);
        assertEquals("更新时间: 未知", notificationText());
        AppHarness.idleUntil(() -> "启动GPS定位辅助".equals(ShadowToast.getTextOfLatestToast()), 5000);

        front(ctx.getPackageName());
        // Now the app is in front but the adaptor says false, so the helper stops. With no fix,
        // the page's getLocation fails.
        keep = false;
        AppHarness.idleUntil(() -> !manager.isAnyLocationRunning() && notificationText() == null, 10000);
        AppHarness.idleUntil(() -> "停止GPS定位辅助".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(AppHarness.callbackFor(wv, AppHarness.exec(wv, "Geolocation", "getLocation", "[]")).contains("', false, "));
    }

    @Test
    public void noRunningTaskCountsAsNotRunning() throws Exception {
        launch();
        // With no running task at all, both the keeper and the application report not running.
        assertFalse(BackendService.getService().getLocationManager().getLocationKeeper().isApplicationRunning());
        assertFalse(com.tortarix.mobile.Application.app.isApplicationRunning());
    }

    @Test
    public void wifiFixOnlySeedsTheFirstLocation() throws Exception {
        front(ctx.getPackageName());
        fix(LocationManager.NETWORK_PROVIDER, 30.0, "wifi");
        CordovaWebView wv = launch();
        LocationManagerInterface manager = BackendService.getService().getLocationManager();
        // A wifi fix is taken as the first location and reported as "wf".
        AppHarness.idleUntil(() -> manager.getLatestJSONLocation() != null, 10000);
        assertEquals("wf", pageLocation(wv).getString("locationType"));

        // A later wifi fix is ignored, so the latitude stays at 30.0.
        fix(LocationManager.NETWORK_PROVIDER, 30.5, "wifi");
        manager.updateLocation();
        AppHarness.idleUntil(() -> true, 1000);
        assertEquals(30.0, pageLocation(wv).getDouble("latitude"), 1e-9);

        // A cell fix replaces the stored location and is reported as "cl".
        fix(LocationManager.NETWORK_PROVIDER, 30.7, "cell");
        manager.updateLocation();
        AppHarness.idleUntil(() -> manager.getLatestJSONLocation().optDouble("latitude") == 30.7, 5000);
        assertEquals("cl", pageLocation(wv).getString("locationType"));
    }
}

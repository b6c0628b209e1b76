/*
 * Boots the app under Robolectric for tests: launch starts the stub server once per JVM, clears
 * the app's static singletons by reflection, drains earlier activity intents, can preload
 * InfoLoader with an altered info.json, builds the launcher, then idles until it asks for a
 * StageActivity and builds that. Stage activities are kept in a static list for topStageActivity
 * and deliverResult. exec calls the Cordova bridge from its own thread while idling the main
 * looper, and the WebViewHistory shadow records every URL a web view loads, so tests can read page
 * loads and the javascript: callbacks sent back.
 */
package com.tortarix.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.tortarix.mobile.pages.InfoLoader;
import com.tortarix.mobile.view.StageActivity;
import com.tortarix.stubserver.StubServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric as Android would (TortarixMobile by its MAIN/LAUNCHER intent), against the
 * stub server on localhost:8090, and drives its stages and Cordova bridge.
 */
public final class AppHarness {
    /** Static singletons nulled (primitives: zeroed) before each launch; "class#field", missing ones are skipped. */
    public static final List<String> STATICS = new ArrayList<>(Arrays.asList(
            "com.tortarix.mobile.Application#app",
            "com.tortarix.mobile.pages.InfoLoader#_infoLoader",
            "com.tortarix.mobile.TortarixConfig#self",
            "com.tortarix.mobile.offline.OfflineAppManager#manager",
            "com.tortarix.mobile.gps.JLocationHelper#instance",
            "com.tortarix.mobile.content.ContentNode#app",
            "com.tortarix.mobile.audiorecord.AudioRecordManager#_manager",
            "com.tortarix.mobile.audiorecord.AudioMP3Recorder#_app",
            "com.tortarix.mobile.debug.WeinreConnector#forceDebug",
            "com.tortarix.mobile.backend.BackendService#globalService",
            "com.tortarix.mobile.util.ConfirmNotificationManager#manager",
            "com.tortarix.mobile.pageLifecycle.Manager#instance",
            "com.tortarix.mobile.open_url.OpenURLManager#manager",
            "com.tortarix.mobile.util.LanguageSupport#currentLanguage",
            "com.tortarix.mobile.util.ImageCollection#imageCollection",
            "com.tortarix.mobile.notification.Config#baseURL",
            "com.tortarix.mobile.util.DeviceReporter#dm",
            "com.tortarix.mobile.util.DeviceReporter#reporter",
            "com.tortarix.mobile.backend.ServerMonitor#lastRequestData",
            "com.tortarix.mobile.pages.ApplicationStack#applicationStack",
            "com.tortarix.mobile.auth.AppSession#sessions"));

    /**
     * Started once per JVM by server() and not stopped here; every later launch reuses it.
     */
    static StubServer server;
    /**
     * Every StageActivity built by startNextStage since the last launch, oldest first; finished
     * ones stay in the list.
     */
    static final List<StageActivity> stages = new ArrayList<>();
    /**
     * The launcher from the latest launch; deliverResult hands finished stages' results to it.
     */
    static TortarixMobile launcher;
    /**
     * Shared across all exec calls, so callback ids are unique in the JVM, e.g. the first call on
     * service App gives App1.
     */
    static final AtomicInteger callbackIds = new AtomicInteger();

    static {
        // bindService creates the real service and hands its onBind binder to the connection, as Android does
        System.setProperty("robolectric.bindRealServices", "true");
    }

    private AppHarness() {}

    /** Records every url a web view loads (ShadowWebView keeps only the last); registered in robolectric.properties. */
    @Implements(WebView.class)
    public static class WebViewHistory extends ShadowWebView {
        /**
         * CopyOnWriteArrayList lets loadedUrls copy the list while another thread adds to it,
         * without a ConcurrentModificationException.
         */
        final List<String> urls = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            urls.add(url);
            super.loadUrl(url, headers);
        }
    }

    public static synchronized StubServer server() {
        if (server == null) {
            try {
                // The stub data is copied into a fresh temp directory, so the server works on a
                // private copy and the checked-in stubs/data stays untouched.
                File data = Files.createTempDirectory("stubdata").toFile();
                FileUtils.copyDirectory(new File("stubs/data"), data);
                // Retries every 500 ms; the BindException is rethrown once tries exceeds 600, so
                // the wait is at most about 601 sleeps, roughly 300 seconds.
                for (int tries = 0; server == null; tries++) {
                    try {
                        server = StubServer.start(8090, data);
                    } catch (java.net.BindException e) {
                        // another test JVM on this machine holds the port: wait for it
                        if (tries > 600) throw e;
                        Thread.sleep(500);
                    }
                }
            } catch (IOException | InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return server;
    }

    public static TortarixMobile launch() {
        // The same intent Android uses to open an app from its launcher, with no info.json
        // overrides.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), null);
    }

    /** infoOverrides: keys put over assets/info.json; a JSONObject.NULL value removes the key. */
    public static TortarixMobile launch(Intent intent, JSONObject infoOverrides) {
        // Order matters: server, static reset, draining of old intents and the info preset all
        // happen before the launcher is built, so the new app instance starts from fresh state.
        server();
        resetStatics();
        stages.clear();
        ShadowApplication sa = shadowOf(RuntimeEnvironment.getApplication());
        // The empty body is deliberate; the condition itself removes each queued intent until none
        // is left.
        while (sa.getNextStartedActivity() != null) { }
        if (infoOverrides != null) {
            // Runs after resetStatics, which nulls InfoLoader._infoLoader, so the preloaded loader
            // is not wiped again.
            presetInfo(infoOverrides);
        }
        // setup drives the new activity through create, start and resume before it is returned.
        launcher = Robolectric.buildActivity(TortarixMobile.class, intent).setup().get();
        // Idles up to 10 s of real time until the launcher has queued a StageActivity intent,
        // which startNextStage then builds.
        idleUntil(() -> isStageNext(), 10000);
        startNextStage();
        return launcher;
    }

    static void resetStatics() {
        for (String entry : STATICS) {
            String[] p = entry.split("#");
            try {
                // forName with initialize true runs the class's static initializers first, so a
                // value set there cannot overwrite the reset afterwards.
                Field f = Class.forName(p[0], true, AppHarness.class.getClassLoader()).getDeclaredField(p[1]);
                f.setAccessible(true);
                Class<?> t = f.getType();
                // Field.set widens a boxed byte to short, int, long, float or double, so one byte
                // zero serves every numeric field, e.g. an int field becomes 0; boolean and char
                // cannot be widened from byte and get their own zero.
                f.set(null, !t.isPrimitive() ? null : t == boolean.class ? (Object) false
                        : t == char.class ? (Object) (char) 0 : (Object) (byte) 0);
            } catch (ClassNotFoundException | NoSuchFieldException e) {
                // not (yet) in the build
            } catch (IllegalAccessException e) {
                // A field that exists but cannot be written fails the launch, with the entry named
                // in the message.
                throw new RuntimeException(entry, e);
            }
        }
    }

    /**
     * Builds an InfoLoader whose info is the packaged info.json with the overrides applied, and
     * installs it as InfoLoader._infoLoader before the app starts.
     */
    static void presetInfo(JSONObject overrides) {
        try {
            android.content.res.AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
            JSONObject info = new JSONObject(IOUtils.toString(assets.open("info.json"), "UTF-8"));
            for (Iterator<String> it = overrides.keys(); it.hasNext(); ) {
                String k = it.next();
                // The key is present, so isNull means a JSONObject.NULL value: {"a": NULL} removes
                // a, while {"a": 1} sets a to 1.
                if (overrides.isNull(k)) info.remove(k); else info.put(k, overrides.get(k));
            }
            InfoLoader loader = new InfoLoader();
            // The private fields info and htmlTemplate are set by reflection; if either name no
            // longer exists, NoSuchFieldException surfaces wrapped in a RuntimeException.
            setField(loader, "info", info);
            setField(loader, "htmlTemplate", IOUtils.toString(assets.open("html.template"), "UTF-8"));
            InfoLoader._infoLoader = loader;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void setField(Object o, String name, Object value) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static boolean isStageNext() {
        // Peeks without removing, so the intent stays queued for startNextStage to take.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // An intent with no component counts as no stage.
        return next != null && next.getComponent() != null
                && StageActivity.class.getName().equals(next.getComponent().getClassName());
    }

    /** Builds and sets up the next started activity when it is a StageActivity; null otherwise. */
    public static StageActivity startNextStage() {
        // Idles first so that a stage start still posted on the main looper gets queued before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        if (!isStageNext()) {
            return null;
        }
        // getNextStartedActivity removes the intent from the queue, so each started stage is built
        // only once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        StageActivity stage = Robolectric.buildActivity(StageActivity.class, intent).setup().get();
        stages.add(stage);
        return stage;
    }

    /** The newest started stage activity that is not finishing, or null. */
    public static StageActivity topStageActivity() {
        for (int i = stages.size() - 1; i >= 0; i--) {
            if (!stages.get(i).isFinishing()) {
                return stages.get(i);
            }
        }
        return null;
    }

    /**
     * Passes a finished stage's result code and result intent to the launcher as an activity
     * result, then idles so the launcher's handling has run before the test continues.
     */
    public static void deliverResult(StageActivity finished) {
        shadowOf(launcher).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper, advancing its clock 50 ms a round, until cond holds; fails after timeoutMs of real time. */
    public static void idleUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        shadowOf(Looper.getMainLooper()).idle();
        // Each round sleeps 5 ms of real time for other threads, then moves the looper clock 50
        // ms, running tasks that fall due; a 10000 ms timeout allows at most about 2000 rounds, up
        // to 100 s of looper time.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Calls the page bridge as cordova.js does, on its own thread like Android's JavaBridge thread; returns the
     * callback id once the call has returned and the main looper has idled.
     */
    public static String exec(CordovaWebView wv, String service, String action, String argsJson) {
        // The bridge is whatever object is registered on the web view under the name
        // _cordovaNative.
        Object bridge = Shadow.<ShadowWebView>extract(wv).getJavascriptInterface("_cordovaNative");
        if (bridge == null) {
            fail("no _cordovaNative bridge on " + wv);
        }
        String id = service + callbackIds.incrementAndGet();
        // A one-slot array lets the lambda, which may only capture effectively final locals, hand
        // a failure back to this thread.
        Throwable[] err = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                // Found by reflection because the bridge's class is known only at run time;
                // setAccessible allows calling a method of a non-public class.
                Method m = bridge.getClass().getMethod("exec", String.class, String.class, String.class, String.class);
                m.setAccessible(true);
                m.invoke(bridge, service, action, id, argsJson);
            } catch (java.lang.reflect.InvocationTargetException e) {
                // Unwraps the reflective wrapper so the test sees the exception thrown inside exec
                // itself.
                err[0] = e.getCause();
            } catch (Throwable e) {
                err[0] = e;
            }
        }, "JavaBridge");
        t.start();
        // The main looper is idled while the bridge thread runs, so a call waiting on work posted
        // to the main thread can finish; join(5) polls every 5 ms.
        while (t.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                t.join(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs tasks the call posted just before returning, such as scripts sent
        // back to the page.
        shadowOf(Looper.getMainLooper()).idle();
        if (err[0] != null) {
            throw new RuntimeException("bridge call " + service + "." + action + " failed", err[0]);
        }
        return id;
    }

    public static String callbackFor(CordovaWebView wv, String callbackId) {
        // The closing quote in the prefix keeps id App1 from matching a callback for App10; null
        // means no callback for this id has been run yet.
        String prefix = "javascript:cordova.callbackFromNative('" + callbackId + "'";
        for (String url : jsRun(wv)) {
            if (url.startsWith(prefix)) {
                return url;
            }
        }
        return null;
    }

    public static List<String> jsRun(CordovaWebView wv) {
        List<String> js = new ArrayList<>();
        for (String url : loadedUrls(wv)) {
            if (url.startsWith("javascript:")) {
                js.add(url);
            }
        }
        return js;
    }

    /** Every url the web view has loaded, in order. */
    public static List<String> loadedUrls(WebView wv) {
        // A snapshot: loads after this call do not appear in the returned list.
        return new ArrayList<>(Shadow.<WebViewHistory>extract(wv).urls);
    }
}

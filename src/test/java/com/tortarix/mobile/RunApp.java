/*
 * Runs the app by hand rather than as a check: it launches through AppHarness, prints the
 * launcher's and the first stage's view trees, and for each URL the stage's web view loaded,
 * fetches the http ones from the stub server and prints their text with scripts and tags stripped.
 */
package com.tortarix.mobile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tortarix.mobile.view.StageActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app as Android launches it and prints what the launcher and the first stage show.
 * Not part of `mvn test` (the name matches no test pattern); run: mvn -B test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        System.out.println("== StubServer on port " + AppHarness.server().getPort());
        TortarixMobile launcher = AppHarness.launch();
        print("launcher", launcher);
        StageActivity stage = AppHarness.topStageActivity();
        print("first stage", stage);
        for (String url : AppHarness.loadedUrls(stage.getWebView())) {
            System.out.println("web view loaded: " + url);
            if (url.startsWith("http")) {
                try (InputStream in = new URL(url).openStream()) {
                    String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    // The first pattern removes whole script elements ((?s) lets . span newlines,
                    // .*? stops at the first closing tag) and any other tag, each replaced by a
                    // space; the second collapses whitespace runs, so <p>Hi<b>x</b></p> prints Hi
                    // x.
                    System.out.println("page text: " + html.replaceAll("(?s)<script.*?</script>|<[^>]+>", " ")
                            .replaceAll("\\s+", " ").trim());
                }
            }
        }
    }

    static void print(String what, Activity activity) {
        System.out.println("== " + what + ": " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        tree(activity.findViewById(android.R.id.content), "  ");
    }

    static void tree(View v, String indent) {
        String id = "";
        try {
            // Ids of 0 or below, including NO_ID (-1), print nothing, and the catch leaves id
            // empty when getResourceEntryName throws.
            id = v.getId() > 0 ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
        } catch (RuntimeException e) {
            // an id made at run time has no name
        }
        System.out.println(indent + v.getClass().getSimpleName() + id);
        if (v instanceof ViewGroup) {
            // Each level of nesting adds two spaces of indent, so the printout mirrors the view
            // hierarchy.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                tree(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}

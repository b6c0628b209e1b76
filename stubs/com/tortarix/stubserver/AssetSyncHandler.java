package com.tortarix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stands in for the session host's asset sync (the app's cache_js and preload_js actions).
 * POST /native_pages/<any name>  body {"native_pages": {"<asset name>": "<md5 the app holds>", ...}}
 *   (other keys of native_pages, such as ua or cordova_version, are ignored)
 *   -> [{"name", "md5", "source"}, ...] one entry per file of dataDir/assets; md5 is the file's
 *   lower-case hex md5, and "source" (the file as UTF-8) is left out where the app's md5 is the same.
 * Other methods answer 405, a body that is not such JSON 400.
 */
public class AssetSyncHandler implements HttpHandler {
    private final File assets;

    public AssetSyncHandler(File dataDir) {
        this.assets = new File(dataDir, "assets");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] body = StubServer.readBody(ex);
        if (!ex.getRequestMethod().equals("POST")) {
            StubServer.sendJSON(ex, 405, "{\"error\":\"POST only\"}");
            return;
        }
        JsonObject held;
        try {
            held = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("native_pages");
        } catch (RuntimeException e) {
            held = null;
        }
        if (held == null) {
            StubServer.sendJSON(ex, 400, "{\"error\":\"native_pages expected\"}");
            return;
        }
        JsonArray answer = new JsonArray();
        File[] files = assets.listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                byte[] data = Files.readAllBytes(file.toPath());
                String md5 = StubServer.md5(data);
                JsonObject entry = new JsonObject();
                entry.addProperty("name", file.getName());
                entry.addProperty("md5", md5);
                JsonElement appMd5 = held.get(file.getName());
                if (appMd5 == null || !appMd5.isJsonPrimitive() || !md5.equals(appMd5.getAsString())) {
                    entry.addProperty("source", new String(data, StandardCharsets.UTF_8));
                }
                answer.add(entry);
            }
        }
        StubServer.sendJSON(ex, 200, answer.toString());
    }
}

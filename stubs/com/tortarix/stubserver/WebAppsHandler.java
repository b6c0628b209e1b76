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
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the dm host's offline web app service (com.tortarix.mobile.offline.WebAppLoader).
 * POST /v1/mobile/web_apps/<backend>.json  body {"ua":..,"webCodes":[{"name","pathName","md5"}]}
 *   -> {"version", "web_apps", "preloads"} from dataDir/web_apps/apps.json (each web app with name,
 *   url, assets and meta, which the app reads as given), plus "web_sources":
 *   one entry per file of dataDir/web_apps/sources/, {"name"} alone when the posted md5 of that
 *   name equals the file's md5, else {"name","md5","source"} (md5 of the file's bytes).
 * Other methods or paths answer 404.
 */
public class WebAppsHandler implements HttpHandler {
    private final File dir;

    public WebAppsHandler(File dataDir) {
        this.dir = new File(dataDir, "web_apps");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!"POST".equals(ex.getRequestMethod()) || !path.matches("/v1/mobile/web_apps/[^/]+\\.json")) {
            StubServer.sendJSON(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        Map<String, String> held = new HashMap<String, String>();
        JsonElement body = JsonParser.parseString(new String(StubServer.readBody(ex), StandardCharsets.UTF_8));
        if (body.isJsonObject() && body.getAsJsonObject().has("webCodes")) {
            for (JsonElement e : body.getAsJsonObject().getAsJsonArray("webCodes")) {
                JsonObject code = e.getAsJsonObject();
                if (code.has("name") && code.has("md5")) {
                    held.put(code.get("name").getAsString(), code.get("md5").getAsString());
                }
            }
        }
        JsonObject resp = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "apps.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray sources = new JsonArray();
        File[] files = new File(dir, "sources").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                byte[] bytes = Files.readAllBytes(f.toPath());
                String md5 = StubServer.md5(bytes);
                JsonObject source = new JsonObject();
                source.addProperty("name", f.getName());
                if (!md5.equals(held.get(f.getName()))) {
                    source.addProperty("md5", md5);
                    source.addProperty("source", new String(bytes, StandardCharsets.UTF_8));
                }
                sources.add(source);
            }
        }
        resp.add("web_sources", sources);
        StubServer.sendJSON(ex, 200, resp.toString());
    }
}

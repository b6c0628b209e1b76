package com.tortarix.stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the content node (com.tortarix.mobile.content: UploadProcessor, RemoteFetcher,
 * ContentPreparer, and the access URLs pages load). Each content lives in dataDir/contents/<urid>/:
 * "data" (the file) and "attributes.json" {"urid","md5","path","size"}.
 * POST /content_node/contents/<urid>?path=<stored path>   body = the file's bytes
 *   -> stores it (md5 of the bytes computed here), answers the attributes; no path -> 400.
 * GET  /content_node/contents/<urid>/attributes  -> the attributes JSON
 * GET  /content_node/contents/<urid>/access      -> the file, Content-Type guessed from the path
 * An unknown urid, other methods or paths answer 404. A urid is letters, digits, '_' or '-'.
 */
public class ContentHandler implements HttpHandler {
    private static final Pattern PATH = Pattern.compile("/content_node/contents/([\\w-]+)(/attributes|/access)?/?");
    private final File dir;

    public ContentHandler(File dataDir) {
        this.dir = new File(dataDir, "contents");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Matcher m = PATH.matcher(ex.getRequestURI().getPath());
        String method = ex.getRequestMethod();
        if (!m.matches()) {
            StubServer.sendJSON(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        File contentDir = new File(dir, m.group(1));
        File data = new File(contentDir, "data");
        File attributes = new File(contentDir, "attributes.json");
        if (m.group(2) == null && "POST".equals(method)) {
            String path = queryParam(ex.getRequestURI().getRawQuery(), "path");
            if (path == null) {
                StubServer.sendJSON(ex, 400, "{\"error\":\"path missing\"}");
                return;
            }
            byte[] body = StubServer.readBody(ex);
            contentDir.mkdirs();
            Files.write(data.toPath(), body);
            JsonObject attr = new JsonObject();
            attr.addProperty("urid", m.group(1));
            attr.addProperty("md5", StubServer.md5(body));
            attr.addProperty("path", path);
            attr.addProperty("size", body.length);
            Files.write(attributes.toPath(), attr.toString().getBytes(StandardCharsets.UTF_8));
            StubServer.sendJSON(ex, 200, attr.toString());
        } else if ("GET".equals(method) && attributes.isFile() && "/attributes".equals(m.group(2))) {
            StubServer.sendJSON(ex, 200, new String(Files.readAllBytes(attributes.toPath()), StandardCharsets.UTF_8));
        } else if ("GET".equals(method) && attributes.isFile() && "/access".equals(m.group(2))) {
            String path = JsonParser.parseString(new String(Files.readAllBytes(attributes.toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject().get("path").getAsString();
            String type = URLConnection.guessContentTypeFromName(path);
            StubServer.send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(data.toPath()));
        } else {
            StubServer.sendJSON(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}

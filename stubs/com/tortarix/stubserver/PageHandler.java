package com.tortarix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for the session host's pages and actions.
 * GET or POST /<path>  -> the file dataDir/pages/<path> (a POST's body is read and ignored), so a
 *   page's net_get/net_post of /actions/x.json answers the action in that file; 404 when there is
 *   no such file. Content-Type from the extension.
 * Every answer carries the header NativePages-CSRF (csrf-<session id>); a request without the
 * cookie _tortarix_session=<id> gets a new one by Set-Cookie.
 */
public class PageHandler implements HttpHandler {
    static final String COOKIE = "_tortarix_session";
    private final File pages;

    public PageHandler(File dataDir) {
        this.pages = new File(dataDir, "pages");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        StubServer.readBody(ex);
        String session = null;
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String c : header.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(COOKIE)) {
                        session = kv[1];
                    }
                }
            }
        }
        if (session == null) {
            session = UUID.randomUUID().toString().replace("-", "");
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
        }
        ex.getResponseHeaders().set("NativePages-CSRF", "csrf-" + session);

        File file = new File(pages, ex.getRequestURI().getPath()).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(pages.getCanonicalPath() + File.separator)) {
            StubServer.sendJSON(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        StubServer.send(ex, 200, type(file.getName()), Files.readAllBytes(file.toPath()));
    }

    static String type(String name) {
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".css")) return "text/css; charset=utf-8";
        return "application/octet-stream";
    }
}

/*
 * Binds one JDK HttpServer to the loopback address and maps path prefixes to handlers sharing
 * dataDir, so /v1/mobile/web_apps/ reaches its own handler rather than the dm one, and unmatched
 * paths fall to the page handler at "/". An empty body is sent with length -1, which the JDK takes
 * as no body.
 */
package com.tortarix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the app's own servers (session host, content node, IM, device/offline "dm") in one
 * JDK HTTP server on localhost. Each path prefix goes to the handler of its domain (longest prefix
 * wins); the handlers read their answers from files under dataDir.
 * Run: java com.tortarix.stubserver.StubServer <port> <dataDir>
 */
public class StubServer {
    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;

    private StubServer(HttpServer server, ExecutorService executor, File dataDir) {
        this.server = server;
        this.executor = executor;
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: StubServer <port> <dataDir>");
            System.exit(2);
        }
        StubServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("StubServer listening on http://localhost:" + s.getPort() + "/ , data "
                + s.getDataDir().getAbsolutePath());
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new PageHandler(dataDir));
        server.createContext("/native_pages/", new AssetSyncHandler(dataDir));
        server.createContext("/content_node/", new ContentHandler(dataDir));
        server.createContext("/im/", new ImHandler(dataDir));
        server.createContext("/v1/mobile/", new DmHandler(dataDir));
        server.createContext("/v1/mobile/web_apps/", new WebAppsHandler(dataDir));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return new StubServer(server, executor, dataDir);
    }

    public File getDataDir() {
        return dataDir;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static byte[] readBody(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    public static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void sendJSON(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

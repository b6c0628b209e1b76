/*
 * Routes by the path after /v1/mobile/. version.json gains a url built from the request's Host
 * header, a POSTed report is flattened to one line and appended under a lock, and a bare .apk name
 * is served from dm.
 */
package com.tortarix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the device manager (dm) server. Files in dataDir/dm:
 *   GET  /v1/mobile/version.json       -> dm/version.json ({version_code, version_name, apk}) plus
 *                                         "url" of the apk on this server
 *   GET  /v1/mobile/<name>.apk         -> dm/<name>.apk
 *   POST /v1/mobile/devices/report.json body {user_name, device} is appended as one line to
 *                                         dm/device_reports.log -> {"status":"ok"}
 */
public class DmHandler implements HttpHandler {

	private final File dir;

	public DmHandler(File dataDir) {
		this.dir = new File(dataDir, "dm");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/v1/mobile/".length());
		if (name.equals("version.json")) {
			try {
				JSONObject version = new JSONObject(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
				version.put("url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/v1/mobile/" + version.getString("apk"));
				StubServer.sendJSON(ex, 200, version.toString());
			} catch (JSONException e) {
				StubServer.sendJSON(ex, 500, JSONObject.quote(e.getMessage()));
			}
		} else if (name.equals("devices/report.json") && "POST".equals(ex.getRequestMethod())) {
			byte[] line = (new String(StubServer.readBody(ex), StandardCharsets.UTF_8).replace("\n", " ") + "\n").getBytes(StandardCharsets.UTF_8);
			synchronized (this) {
				Files.write(new File(dir, "device_reports.log").toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
			StubServer.sendJSON(ex, 200, "{\"status\":\"ok\"}");
		} else if (name.endsWith(".apk") && !name.contains("/") && new File(dir, name).isFile()) {
			StubServer.send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(new File(dir, name).toPath()));
		} else {
			StubServer.sendJSON(ex, 404, "{\"error\":\"not found\"}");
		}
	}
}

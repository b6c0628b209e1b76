/*
 * Keeps unread messages in memory, keyed "u_type/uniq_id" from the query, and handles each request
 * under one lock. Message ids come from one shared counter across all users, and JSON errors
 * answer 400.
 */
package com.tortarix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the IM server. Messages live in memory, per user (query uniq_id and u_type):
 *   GET  /im/messages.json?uniq_id=&u_type=   -> {"messages":[unread messages]}
 *   POST /im/messages.json?uniq_id=&u_type=   body {jw_message_type ("message"|"event"), title, memo}
 *                                              queues one -> the message with its new message_id
 *   POST /im/readed.json?uniq_id=&u_type=     body {message_id} marks it read -> {"status":"ok"}
 */
public class ImHandler implements HttpHandler {

	private final Map<String, List<JSONObject>> unread = new HashMap<>();
	private long lastID = 0;

	public ImHandler(File dataDir) {
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String user = user(ex.getRequestURI().getRawQuery());
			boolean post = "POST".equals(ex.getRequestMethod());
			synchronized (this) {
				List<JSONObject> messages = unread.computeIfAbsent(user, k -> new ArrayList<>());
				if (path.equals("/im/messages.json") && !post) {
					StubServer.sendJSON(ex, 200, new JSONObject().put("messages", new JSONArray(messages)).toString());
				} else if (path.equals("/im/messages.json")) {
					JSONObject message = new JSONObject(new String(StubServer.readBody(ex), StandardCharsets.UTF_8));
					message.put("message_id", ++lastID);
					message.put("jw_message_type", message.optString("jw_message_type", "message"));
					messages.add(message);
					StubServer.sendJSON(ex, 200, message.toString());
				} else if (path.equals("/im/readed.json") && post) {
					String id = new JSONObject(new String(StubServer.readBody(ex), StandardCharsets.UTF_8)).getString("message_id");
					messages.removeIf(m -> m.optString("message_id").equals(id));
					StubServer.sendJSON(ex, 200, "{\"status\":\"ok\"}");
				} else {
					StubServer.sendJSON(ex, 404, "{\"error\":\"not found\"}");
				}
			}
		} catch (JSONException e) {
			StubServer.sendJSON(ex, 400, JSONObject.quote(e.getMessage()));
		}
	}

	private static String user(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return params.getOrDefault("u_type", "") + "/" + params.getOrDefault("uniq_id", "");
	}
}

/*
 * On construction, schedules itself on the application's executor: the first check runs after 1
 * second, then each next one 30 seconds after the previous one finishes. Each run times a GET of
 * "/" through the current session's client and stores the cost and finish time in a static field
 * that the accessor returns. A failed request keeps the previous result.
 */
package com.tortarix.mobile.backend;

import android.util.Log;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.auth.AppSession;
import com.tortarix.mobile.pages.ApplicationStack;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Times a GET of "/" on the current session's host every 30 seconds; the settings screen shows the
 * last one.
 */
public class ServerMonitor implements Runnable {

	public static class RequestData {
		private final long cost;
		private final long checkAt;

		RequestData(long cost, long checkAt) {
			this.cost = cost;
			this.checkAt = checkAt;
		}

		public long getCost() {
			return cost;
		}

		public long getCheckAt() {
			return checkAt;
		}
	}

	static RequestData lastRequestData;

	public static RequestData lastRequestData() {
		return lastRequestData;
	}

	public ServerMonitor(Application app) {
		app.getScheduledExecutorService().scheduleWithFixedDelay(this, 1, 30, TimeUnit.SECONDS);
	}

	@Override
	public void run() {
		AppSession session = ApplicationStack.stack().currentAppSession();
		if (session == null) {
			// With no session there is no check, and the stored result stays as it was.
			return;
		}
		long start = System.currentTimeMillis();
		try {
			HttpResponse response = session.httpClient().execute(session.getRequest("/"));
			// Consuming the body releases the pooled connection for reuse.
			EntityUtils.consume(response.getEntity());
			long now = System.currentTimeMillis();
			// Times are in milliseconds: a request sent at 1000 and answered at 1250 stores cost
			// 250 and checkAt 1250.
			lastRequestData = new RequestData(now - start, now);
		} catch (IOException e) {
			Log.e("ServerMonitor", "服务器无响应", e);
		}
	}
}

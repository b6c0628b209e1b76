/*
 * Polls the IM server on one scheduler thread and keeps the unread items in a copy-on-write list,
 * reporting changes to the responser. New ids trigger onNewEvent or onNewMessage, and a new
 * message also posts a system notification while the app is not running. Ids the server no longer
 * returns are removed, as are ids marked read. A removal reports onEventReaded for an event, or
 * onMessageClear once no message is left. Once stop is called, the transport cannot be started
 * again.
 */
package com.tortarix.mobile.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.TortarixMobile;
import com.tortarix.mobile.notification.JWMessage.JWMessageType;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the IM server for the unread messages of one user:
 * GET <baseURL>/im/messages.json?uniq_id=&u_type= -> {"messages":[...]},
 * POST <baseURL>/im/readed.json?uniq_id=&u_type= {message_id, jw_message_type}.
 */
public class NotificationTransport {

	public interface NotificationResponser {
		void onNewMessage(JWMessage message);
		void onNewEvent(JWMessage message);
		void onEventReaded(JWMessage message);
		void onMessageClear();
	}

	static final String TAG = "NotificationTransport";
	/**
	 * One shared id, so each new message notification replaces the previous one; it also serves as
	 * the pending intent's request code.
	 */
	static final int IMNotificationID = 6025;
	static final long PollSeconds = 3;

	private final String baseURL;
	private final String query;
	private final NotificationResponser responser;
	/**
	 * Copy-on-write so that the UI can iterate getMessages while the scheduler thread adds and
	 * removes, and so that poll can remove items during its own loop.
	 */
	private final List<JWMessage> messages = new CopyOnWriteArrayList<JWMessage>();
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	private final DefaultHttpClient httpClient = new DefaultHttpClient();
	/**
	 * Once this is true, start schedules nothing, because the executor is shut down for good.
	 */
	private boolean stopped = false;

	public NotificationTransport(String baseURL, String uniqID, String uType, NotificationResponser responser) {
		this.baseURL = baseURL;
		this.query = "?uniq_id=" + Uri.encode(uniqID) + "&u_type=" + Uri.encode(uType);
		this.responser = responser;
	}

	public synchronized void start() {
		// Call start only once: each call adds another fixed-delay schedule.
		if (!stopped) {
			executor.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					poll();
				}
			}, 0, PollSeconds, TimeUnit.SECONDS);
		}
	}

	public synchronized void stop() {
		stopped = true;
		executor.shutdownNow();
	}

	public List<JWMessage> getMessages() {
		return messages;
	}

	public JWMessage loadMessage(String messageID, JWMessageType type) {
		for (JWMessage message : messages) {
			if (message.is(type) && message.getMessgeID().equalsIgnoreCase(messageID)) {
				return message;
			}
		}
		return null;
	}

	/**
	 * Queued behind any running poll, so a poll cannot bring the message back.
	 */
	public void markMessageAsReaded(final String messageID, final JWMessageType type) {
		// After stop, execute throws RejectedExecutionException.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject body = new JSONObject();
					body.put("message_id", messageID);
					body.put("jw_message_type", type == JWMessageType.JWMessageNewEvent ? "event" : "message");
					HttpPost post = new HttpPost(baseURL + "/im/readed.json" + query);
					post.setEntity(new StringEntity(body.toString(), "UTF-8"));
					post.setHeader("Content-Type", "application/json");
					request(post);
				} catch (Exception e) {
					Log.e(TAG, "标记已读失败", e);
				}
				// The local entry is removed even when the POST fails; in that case the server
				// still lists the message, so a later poll adds it again.
				JWMessage message = loadMessage(messageID, type);
				if (message != null) {
					remove(message);
				}
			}
		});
	}

	void poll() {
		try {
			JSONArray list = new JSONObject(request(new HttpGet(baseURL + "/im/messages.json" + query)))
					.getJSONArray("messages");
			// Ids already held are skipped, so each item is announced once even though every poll
			// returns the full list.
			Set<String> known = new HashSet<String>();
			for (JWMessage message : messages) {
				known.add(message.getMessgeID());
			}
			Set<String> ids = new HashSet<String>();
			for (int i = 0; i < list.length(); i++) {
				JWMessage message = new JWMessage(list.getJSONObject(i));
				ids.add(message.getMessgeID());
				if (known.contains(message.getMessgeID())) {
					continue;
				}
				messages.add(message);
				if (message.is(JWMessageType.JWMessageNewEvent)) {
					responser.onNewEvent(message);
				} else {
					responser.onNewMessage(message);
					// Only messages post a system notification, and only while the app is not
					// running; events never do.
					if (!Application.app.isApplicationRunning()) {
						notifyMessage(message);
					}
				}
			}
			// Read on another device
			for (JWMessage message : messages) {
				// Example: if B and D are held and the server returns B and C, then C is added and
				// announced, and D is removed.
				if (!ids.contains(message.getMessgeID())) {
					remove(message);
				}
			}
		} catch (Exception e) {
			// Catching everything keeps the fixed-delay schedule alive, since an uncaught
			// exception would cancel later runs; a failed poll changes nothing and the next run
			// retries.
			Log.e(TAG, "获取消息失败", e);
		}
	}

	private void remove(JWMessage message) {
		messages.remove(message);
		if (message.is(JWMessageType.JWMessageNewEvent)) {
			responser.onEventReaded(message);
			return;
		}
		// onMessageClear fires only when the removed item was a message and no message is left;
		// remaining events do not count.
		for (JWMessage other : messages) {
			if (other.is(JWMessageType.JWMessageNewMessage)) {
				return;
			}
		}
		responser.onMessageClear();
	}

	private String request(HttpUriRequest request) throws IOException, JSONException {
		HttpResponse response = httpClient.execute(request);
		// The body is read before the status check, so the entity is consumed on error responses
		// too.
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		// Any 2xx status passes; a 404 divides to 4 and throws.
		if (response.getStatusLine().getStatusCode() / 100 != 2) {
			throw new IOException(String.format("IM server: %d", response.getStatusLine().getStatusCode()));
		}
		return body;
	}

	/**
	 * A tap opens the launcher with the message as notification_data.
	 */
	private void notifyMessage(JWMessage message) {
		Application app = Application.app;
		JSONObject json = message.toJSON();
		Intent intent = new Intent(app, TortarixMobile.class);
		// Required when starting an activity from the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("from_notification", true);
		intent.putExtra("notification_data", json.toString());
		intent.putExtra("notify_id", IMNotificationID);
		intent.putExtra("message_memo", json.optString("memo"));
		// FLAG_UPDATE_CURRENT replaces the extras of the existing pending intent, so a tap opens
		// the most recent message.
		PendingIntent pendingIntent = PendingIntent.getActivity(app, IMNotificationID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(app);
		builder.setContentTitle("新消息");
		builder.setContentText(json.optString("title"));
		builder.setSmallIcon(app.getPackageHelper().drawable("icon"));
		builder.setAutoCancel(true);
		builder.setContentIntent(pendingIntent);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(IMNotificationID, builder.build());
	}
}

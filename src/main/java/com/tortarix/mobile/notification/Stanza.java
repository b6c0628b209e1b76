/*
 * Keeps a single id decoded from a JSON object's message_id field, for callers to read back.
 */
package com.tortarix.mobile.notification;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The message a notification was posted for (notification_data: the message's JSON).
 * -1 until decoded.
 */
public class Stanza {

	Long notificationID = -1L;

	public void decodeFromJSONObject(JSONObject json) throws JSONException {
		// getLong throws when message_id is absent or not numeric, so the id keeps its earlier
		// value.
		notificationID = json.getLong("message_id");
	}

	public Long getNotificationID() {
		return notificationID;
	}
}

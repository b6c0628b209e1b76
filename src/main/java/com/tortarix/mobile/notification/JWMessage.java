/*
 * Wraps one IM JSON object. The type comes from jw_message_type and defaults to "message" when the
 * key is absent; the id is read from the JSON on each call.
 */
package com.tortarix.mobile.notification;

import com.tortarix.mobile.widget.IMWidget;

import org.json.JSONObject;

/**
 * A message or event of the IM server: {message_id, jw_message_type ("message"|"event"), title, memo}.
 */
public class JWMessage {

	public enum JWMessageType {
		JWMessageNewEvent, JWMessageNewMessage
	}

	private final JSONObject json;
	private final JWMessageType type;

	public JWMessage(JSONObject json) {
		this.json = json;
		this.type = IMWidget.convertFromString(json.optString("jw_message_type", "message"));
	}

	public boolean is(JWMessageType messageType) {
		return type == messageType;
	}

	public String getMessgeID() {
		return json.optString("message_id");
	}

	public JSONObject toJSON() {
		return json;
	}
}

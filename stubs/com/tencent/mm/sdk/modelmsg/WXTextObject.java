/*
 * Stands in for the WeChat SDK's WXTextObject (com.tencent.mm.sdk.modelmsg).
 */
package com.tencent.mm.sdk.modelmsg;

/**
 * The SDK also has a WXTextObject(String) constructor; here text must be set directly.
 */
public class WXTextObject implements IMediaObject {

	public String text;

	@Override
	public String toString() {
		return "text(" + text + ")";
	}
}

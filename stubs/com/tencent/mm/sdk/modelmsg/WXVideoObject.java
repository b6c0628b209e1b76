/*
 * Stands in for the WeChat SDK's WXVideoObject (com.tencent.mm.sdk.modelmsg).
 */
package com.tencent.mm.sdk.modelmsg;

public class WXVideoObject implements IMediaObject {

	public String videoUrl;

	@Override
	public String toString() {
		return "video(" + videoUrl + ")";
	}
}

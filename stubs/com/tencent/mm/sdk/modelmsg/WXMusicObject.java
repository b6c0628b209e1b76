/*
 * Stands in for the WeChat SDK's WXMusicObject (com.tencent.mm.sdk.modelmsg).
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMusicObject implements IMediaObject {

	public String musicUrl;
	public String musicDataUrl;

	@Override
	public String toString() {
		return "music(" + musicUrl + ", " + musicDataUrl + ")";
	}
}

/*
 * Stands in for the WeChat SDK's WXWebpageObject (com.tencent.mm.sdk.modelmsg).
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements IMediaObject {

	public String webpageUrl;

	@Override
	public String toString() {
		return "webpage(" + webpageUrl + ")";
	}
}

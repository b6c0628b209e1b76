/*
 * Stands in for the WeChat SDK's IMediaObject (com.tencent.mm.sdk.modelmsg): the content of a
 * WXMediaMessage; toString tells what it carries.
 */
package com.tencent.mm.sdk.modelmsg;

public interface IMediaObject {
}

/*
 * Stands in for the WeChat SDK's WXImageObject (com.tencent.mm.sdk.modelmsg): keeps the image as
 * PNG bytes, as the SDK does.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements IMediaObject {

	public byte[] imageData;

	public WXImageObject(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		imageData = out.toByteArray();
	}

	@Override
	public String toString() {
		return "image(" + imageData.length + " bytes)";
	}
}

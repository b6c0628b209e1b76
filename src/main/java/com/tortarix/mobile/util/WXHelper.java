/*
 * Encodes a Bitmap as PNG into a byte array held in memory.
 */
package com.tortarix.mobile.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXHelper {

	/**
	 * The bitmap as PNG bytes; needRecycle frees the bitmap afterwards.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Recycling waits until compress has read the pixels, since a recycled bitmap cannot be
		// drawn from.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}

/*
 * Stands in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk.openapi). There is no WeChat app
 * here: the API logs what it is asked to register and send, and answers false.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;

public class WXAPIFactory {

	static final String TAG = "WXAPI";

	/**
	 * This stub ignores checkSignature, which the SDK uses to verify the installed WeChat's
	 * signature, and it logs requests instead of sending them.
	 */
	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			String registered;

			@Override
			public boolean registerApp(String id) {
				registered = id;
				Log.i(TAG, String.format("registerApp %s: no WeChat app", id));
				return false;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				WXMediaMessage msg = req.message;
				String thumb = "none";
				if (msg.thumbData != null) {
					Bitmap b = BitmapFactory.decodeByteArray(msg.thumbData, 0, msg.thumbData.length);
					thumb = b == null ? "undecodable" : b.getWidth() + "x" + b.getHeight();
				}
				Log.i(TAG, String.format("sendReq app=%s transaction=%s scene=%d %s title=%s description=%s thumb=%s: no WeChat app",
						registered == null ? appId : registered, req.transaction, req.scene, msg.mediaObject,
						msg.title, msg.description, thumb));
				return false;
			}
		};
	}
}

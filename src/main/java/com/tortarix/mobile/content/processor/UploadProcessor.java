/*
 * Uploads a Pending content on a pool thread. It marks the content Processing and streams the
 * stored file as the POST body. It marks Uploaded and posts the upload event only on HTTP 200; an
 * exception or any other status marks Failed.
 */
package com.tortarix.mobile.content.processor;

import android.util.Log;

import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.content.ContentStorage;
import com.tortarix.mobile.content.db.Content;
import com.tortarix.mobile.event.Event;
import com.tortarix.mobile.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.io.IOUtils;

/**
 * Posts the stored file to <site>/content_node/contents/<urid>?path=<stored path>:
 * Pending -> Processing -> Uploaded, or Failed.
 */
public class UploadProcessor extends ContentProcessor {

	public UploadProcessor(Content content, ThreadPoolExecutor threadPool, EventBus eventBus) {
		super(content, threadPool, eventBus);
	}

	@Override
	public void run() {
		changeStatus(Content.ContentStatus.Processing);
		try {
			ContentStorage.ContentFile cf = ContentNode.app().contentFileFromContent(content);
			URL url = new URL(String.format("%s/content_node/contents/%s?path=%s", ContentNode.site,
					content.getUrid(), URLEncoder.encode(content.getPath(), "utf-8")));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			InputStream is = cf.getDataStream();
			OutputStream os = conn.getOutputStream();
			IOUtils.copy(is, os);
			is.close();
			os.close();
			// The status is read only after the whole body has been written and the stream closed.
			int code = conn.getResponseCode();
			conn.disconnect();
			if (code != HttpURLConnection.HTTP_OK) {
				// Throwing here sends a non-200 answer through the same catch, which marks the
				// content Failed.
				throw new IOException("upload answered " + code);
			}
			changeStatus(Content.ContentStatus.Uploaded);
			sendEvent(Event.TortarixContentNodeUploadFile);
		} catch (IOException e) {
			Log.e(TAG, "upload failed: " + content.getUrid(), e);
			changeStatus(Content.ContentStatus.Failed);
		}
	}
}

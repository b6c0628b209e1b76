/*
 * Runs on a pool thread. It marks the content DownloadProcessing and streams the response into the
 * file that ContentNode allocates for it, reporting each change of whole percent. It then marks
 * the content Downloaded and posts the download event. Any IOException, including a non-200
 * answer, marks it DownloadFailed and sends no event.
 */
package com.tortarix.mobile.content.processor;

import android.util.Log;

import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.content.db.Content;
import com.tortarix.mobile.event.Event;
import com.tortarix.mobile.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Downloads the file of a known content from its access URL into its path under the storage:
 * DownloadPending -> DownloadProcessing -> Downloaded, or DownloadFailed.
 */
public class ContentPreparer extends ContentProcessor {

	public ContentPreparer(Content content, ThreadPoolExecutor threadPool, EventBus eventBus) {
		super(content, threadPool, eventBus);
	}

	@Override
	public void run() {
		changeStatus(Content.ContentStatus.DownloadProcessing);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(
					ContentNode.app().generateAccessURL(content.getUrid())).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("download answered " + conn.getResponseCode());
			}
			int total = conn.getContentLength();
			InputStream is = conn.getInputStream();
			OutputStream os = ContentNode.app().allocateContentFileFromContent(content).getOutputStream();
			byte[] buf = new byte[8192];
			long done = 0;
			int len, last = -1;
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
				done += len;
				// With a total of 1000 bytes and reads of 300, 300 and 400, the percents 30, 60
				// and 100 are reported. An unknown length (-1) keeps the value at 0.
				int p = total > 0 ? (int) (done * 100 / total) : 0;
				if (p != last) {
					percent(p);
					last = p;
				}
			}
			is.close();
			os.close();
			conn.disconnect();
			// Guarantees a final 100 when the length was unknown or the last read left the value
			// short of 100.
			if (last != 100) {
				percent(100);
			}
			changeStatus(Content.ContentStatus.Downloaded);
			sendEvent(Event.TortarixContentNodeDownloadFile);
		} catch (IOException e) {
			Log.e(TAG, "download failed: " + content.getUrid(), e);
			changeStatus(Content.ContentStatus.DownloadFailed);
		}
	}
}

/*
 * Fetches a content known only by its urid. It first fetches the attributes and saves them as a
 * DownloadPending row, then fetches the file through a ContentPreparer run on the same thread.
 */
package com.tortarix.mobile.content.processor;

import android.util.Log;

import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.content.db.Content;
import com.tortarix.mobile.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a content that is not stored here: its attributes first, then its file.
 */
public class RemoteFetcher extends ContentProcessor {

	String urid;

	public RemoteFetcher(String urid, ThreadPoolExecutor threadPool, EventBus eventBus) {
		// content stays null until run fetches the attributes, so the base helpers cannot be used
		// before then.
		super(null, threadPool, eventBus);
		this.urid = urid;
	}

	/**
	 * Reads <site>/content_node/contents/<urid>/attributes ({urid, md5, path}) and stores the
	 * content as DownloadPending. An unknown urid answers 404, which throws here.
	 */
	public static Content fetchRemoteContentAttr(String urid) throws IOException, JSONException, SQLException {
		InputStream is = new URL(String.format("%s/content_node/contents/%s/attributes",
				ContentNode.site, urid)).openStream();
		JSONObject attr = new JSONObject(IOUtils.toString(is, "utf-8"));
		is.close();
		Content c = new Content(urid, attr.getString("md5"), attr.getString("path"),
				Content.ContentStatus.DownloadPending);
		c.save();
		return c;
	}

	@Override
	public void run() {
		try {
			content = fetchRemoteContentAttr(urid);
		} catch (Exception e) {
			Log.e(TAG, "fetch attributes failed: " + urid, e);
			// A failed attribute step stops here, with no download attempted and no status change
			// recorded.
			return;
		}
		ContentPreparer cp = new ContentPreparer(content, threadPool, eventBus);
		cp.setOnPercentCallback(callback);
		// Called directly instead of started, so the download stays on this pool thread rather
		// than taking another one.
		cp.run();
	}
}

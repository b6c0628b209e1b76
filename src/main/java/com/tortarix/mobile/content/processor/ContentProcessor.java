/*
 * Base for the content jobs. Subclasses implement run, and start queues that work on the shared
 * pool. The helpers persist each status change, publish percents to ContentNode and the optional
 * callback, and post an event with the content as msg.obj.
 */
package com.tortarix.mobile.content.processor;

import android.os.Message;
import android.util.Log;

import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.content.db.Content;
import com.tortarix.mobile.event.EventBus;

import java.sql.SQLException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Work on one content that runs on the shared thread pool once started.
 */
public abstract class ContentProcessor implements Runnable {

	public interface Callback {
		void onPercent(String urid, int percent);
	}

	static String TAG = "ContentProcessor";

	Content content;
	ThreadPoolExecutor threadPool;
	EventBus eventBus;
	/**
	 * Optional; set it before start so that the pool thread sees it.
	 */
	Callback callback;

	public ContentProcessor(Content content, ThreadPoolExecutor threadPool, EventBus eventBus) {
		this.content = content;
		this.threadPool = threadPool;
		this.eventBus = eventBus;
	}

	public void setOnPercentCallback(Callback callback) {
		this.callback = callback;
	}

	public void start() {
		threadPool.execute(this);
	}

	void changeStatus(Content.ContentStatus status) {
		content.setStatus(status);
		try {
			content.save();
		} catch (SQLException e) {
			// A failed save is only logged; the in-memory status still changes.
			Log.e(TAG, "save status failed", e);
		}
	}

	void percent(int p) {
		ContentNode.app().setDownloadPercents(content.getUrid(), p);
		if (callback != null) {
			callback.onPercent(content.getUrid(), p);
		}
	}

	void sendEvent(Integer event) {
		eventBus.sendMessage(Message.obtain(eventBus, event, content));
	}
}

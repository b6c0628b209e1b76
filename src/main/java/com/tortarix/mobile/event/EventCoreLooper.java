/*
 * Thread that prepares a Looper, creates an EventBus bound to it, runs the ContentInitializer,
 * then loops, dispatching messages until the Looper quits.
 */
package com.tortarix.mobile.event;

import android.os.Looper;

/**
 * 事件处理的核心管理线程 掌握EventBus的处理，每一种Application Event在这里进行 程序的消息Dispatch之用
 */
public class EventCoreLooper extends Thread {

	private EventBus mEventBus;

	private ContentInitializer ci;

	public EventCoreLooper(ContentInitializer ci) {
		this.ci = ci;
	}

	public EventCoreLooper(String threadName, ContentInitializer ci) {
		super(threadName);
		this.ci = ci;
	}

	@Override
	public void run() {

		Looper.prepare();

		mEventBus = new EventBus();

		ci.call();
		
		// Start up looper
		Looper.loop();

	}

	/**
	 * Returns null until run() has created the bus on the new thread.
	 */
	public EventBus getEventBus() {
		return mEventBus;
	}

}

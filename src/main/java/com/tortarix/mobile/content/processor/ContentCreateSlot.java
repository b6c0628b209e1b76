/*
 * Starts an UploadProcessor on ContentNode's shared pool for the Content carried in msg.obj; if
 * the message carries anything else, the cast throws.
 */
package com.tortarix.mobile.content.processor;

import android.os.Message;

import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.content.db.Content;
import com.tortarix.mobile.event.ISlot;

/**
 * Slot of TortarixContentCreate (res/xml/tortarix_config.xml): uploads the content just created.
 */
public class ContentCreateSlot implements ISlot {

	@Override
	public void call(Message msg) {
		ContentNode node = ContentNode.app();
		new UploadProcessor((Content) msg.obj, node.getAsyncProcessor().getThreadPool(),
				node.getEventBus()).start();
	}
}

/*
 * Handler that dispatches each Message by its what code to every ISlot inserted for that code, in
 * insertion order, on the thread of its Looper.
 */
package com.tortarix.mobile.event;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import java.util.LinkedList;

/**
 * 
 *        应用级别的事件总线，单线程处理消息
 */
public class EventBus extends Handler {

	private SparseArray<LinkedList<ISlot>> mEventSlots = new SparseArray<LinkedList<ISlot>>();

	public EventBus() {
	}

	public EventBus(Looper loop) {
		super(loop);
	}

	@Override
	public void handleMessage(Message msg) {

		LinkedList<ISlot> slots = slotsAt(msg.what);

		for (ISlot slot : slots) {
			slot.call(msg);
		}

	}

	/**
	 * An unseen code gets an empty list that is stored, so a message with an unregistered code
	 * calls nothing but still leaves an entry behind.
	 */
	protected LinkedList<ISlot> slotsAt(int msgID) {
		LinkedList<ISlot> slots = mEventSlots.get(msgID);
		if (slots == null) {
			slots = new LinkedList<ISlot>();
			mEventSlots.put(msgID, slots);
		}
		return slots;
	}

	/**
	 * 插入一个Slot到特定的Bus上面
	 */
	public void insert(Integer msgId, ISlot slot) {
		slotsAt(msgId).add(slot);
	}

	
}

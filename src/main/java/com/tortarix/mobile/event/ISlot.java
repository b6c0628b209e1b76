/*
 * Callback that an EventBus invokes with each Message for its registered code.
 */
package com.tortarix.mobile.event;

import android.os.Message;

public interface ISlot {

	/**
	 * @指定特定插槽上面的进行操作
	 */
	public void call(Message msg);

}

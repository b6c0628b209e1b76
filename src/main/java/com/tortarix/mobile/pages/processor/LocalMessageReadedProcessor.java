/*
 * Marks local IM messages as read. For each entry of the "messages" array it takes "message_id"
 * and "jw_message_type" (default "message") and passes them to the widget named "im" from the
 * application stack's manager.
 */
package com.tortarix.mobile.pages.processor;

import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.widget.IMWidget;
import com.tortarix.mobile.widget.WidgetItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalMessageReadedProcessor extends ActionProcessor {
    public LocalMessageReadedProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        JSONArray messages = JSONReader.readJSONArray(args, "messages", new JSONArray());

        for (int i = 0; i < messages.length(); i++) {
            JSONObject jsonObject = messages.getJSONObject(i);

            String messageID = JSONReader.readString(jsonObject, "message_id", null);
            String jwMessageType = JSONReader.readString(jsonObject, "jw_message_type", "message");

            // Entries without a message ID are skipped. A missing "im" widget turns every entry
            // into a no-op rather than an error.
            if (messageID != null) {
                WidgetItem widgetItem = ApplicationStack.stack().getManager().getWidgetItemNamed("im");
                if (widgetItem != null) {
                    // The cast assumes the item named "im" is an IMWidget; anything else throws
                    // ClassCastException.
                    IMWidget imWidget = (IMWidget)widgetItem;
                    imWidget.markLocalMessageReaded(messageID, jwMessageType);
                }
            }
        }
    }
}

/*
 * Shows a tappable banner (a Crouton) with the given title over the top stage's activity.
 * process() builds the banner's style, timing and click listener. The inner MessageClicked
 * listener keeps the message ID, the message type and the banner, so one tap both forwards the
 * message to the "im" widget and dismisses the banner. Nothing is shown unless both title and
 * message_id are present.
 */
package com.tortarix.mobile.pages.processor;

import android.view.Gravity;
import android.view.View;

import com.tortarix.mobile.pages.ActionProcessor;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.util.PackageHelper;
import com.tortarix.mobile.widget.IMWidget;
import com.tortarix.mobile.widget.WidgetItem;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.json.JSONObject;

/**
 * 显示消息
 */
public class ShowMessageProcessor extends ActionProcessor {
    public ShowMessageProcessor(JSONObject argsValue) {
        super(argsValue);
    }

    @Override
    public void process() throws Exception {
        // The duration argument is in seconds and defaults to 3. It is scaled to milliseconds for
        // the Crouton configuration, so 3 becomes 3000.
        int duration = JSONReader.readInt(this.args, "duration", 3);
        duration = duration*1000;

        String title = JSONReader.readString(this.args, "title", null);
        String messageID = JSONReader.readString(this.args, "message_id", null);
        String jwMessageType = JSONReader.readString(this.args, "jw_message_type", "message");

        // This is read before the title and message_id check, so it is evaluated even when no
        // banner ends up shown.
        PackageHelper packageHelper = ApplicationStack.stack().topStage().getStageActivity().getPackageHelper();
        if ( title != null && messageID != null )
        {
            Style style = new Style.Builder()
                    .setBackgroundColorValue(Style.holoBlueLight)
                    .setGravity(Gravity.CENTER)
                    .setHeightDimensionResId(packageHelper.dimen("notification_height")).build();

            Crouton crouton = Crouton.makeText(ApplicationStack.stack().topStage().getActivity(), title, style);
            MessageClicked clicked = new MessageClicked(messageID, jwMessageType);
            // The listener needs the banner so it can cancel it, and the banner needs the
            // listener, so the two are linked only after both exist.
            clicked.setCrouton(crouton);
            crouton.setOnClickListener( clicked );
            crouton.setConfiguration(new Configuration.Builder().setDuration(duration).build());
            crouton.show();
        }
    }


    class MessageClicked implements View.OnClickListener {
        String messageID;
        String jwMessageType;
        Crouton crouton;

        public Crouton getCrouton() {
            return crouton;
        }

        public void setCrouton(Crouton crouton) {
            this.crouton = crouton;
        }

        MessageClicked(String messageID, String jwMessageType)
        {
            this.messageID = messageID;
            this.jwMessageType = jwMessageType;
            this.crouton = null;
        }

        @Override
        public void onClick(View view) {
            // The widget is looked up by name at click time, not when the banner is built. The
            // item named "im" must be an IMWidget or the cast below throws. With no such item, a
            // tap only dismisses the banner.
            WidgetItem widgetItem = ApplicationStack.stack().getManager().getWidgetItemNamed("im");
            if ( widgetItem !=  null )
            {
                IMWidget imWidget = (IMWidget)widgetItem;
                imWidget.onMessageClicked(messageID, jwMessageType);
            }

            if ( crouton != null )
            {
                crouton.cancel();
            }
        }
    }
}

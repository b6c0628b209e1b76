/*
 * Connects to a notification service through a NotificationTransport and forwards what it receives
 * to web views as named events. The transport is built from the widget's uniq_id and u_type
 * arguments and started from the async processor after construction. It then calls back into this
 * class for new messages, events, reads and clears. Those callbacks dispatch events to all web
 * views and switch a mailbox menu icon between full and empty. onWebViewFinished replays the
 * stored messages into a newly finished web view, and logging out stops the transport.
 */
package com.tortarix.mobile.widget;

import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tortarix.mobile.Application;
import com.tortarix.mobile.backend.BackendService;
import com.tortarix.mobile.notification.Config;
import com.tortarix.mobile.notification.JWMessage;
import com.tortarix.mobile.notification.JWMessage.JWMessageType;
import com.tortarix.mobile.notification.NotificationTransport;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.pages.PageSupport;
import com.tortarix.mobile.util.JSONReader;
import com.tortarix.mobile.util.PackageHelper;
import com.tortarix.mobile.util.WebViewEventHelper;
import com.tortarix.mobile.view.StageActivity;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IMWidget extends WidgetItem implements NotificationTransport.NotificationResponser {

	public static final  String NEW_EVENT = "tortarix.notification.new_event";
	public static final  String EVENT_READED = "tortarix.notification.event_readed";
	public static final  String NEW_MESSAGE = "tortarix.notification.new_message";
	public static final  String MESSAGE_CLICKED = "tortarix.notification.clicked";

	NotificationTransport notificationTransport;
	/**
	 * Field initializers run after the WidgetItem constructor has stored args, so these reads see
	 * the widget's configuration; missing keys give empty strings.
	 */
	String uniqID = JSONReader.readString(args , "uniq_id" , "");
	String uType = JSONReader.readString(args, "u_type", "");
	MenuItem menuItem;
	boolean stopped = false;
	/**
	 * Chooses the icon in icon(); set by onNewMessage and cleared by onMessageClear.
	 */
	boolean hasMessages = false;


	public IMWidget(JSONObject args) {
		super(args);
		this.notificationTransport = new NotificationTransport(Config.getBaseURL() , uniqID , uType , this);
		// Starting is handed to the async processor rather than done inside the constructor.
		Application.app.getAsyncProcessor().execute(new Runnable() {
			@Override
			public void run() {
				startNotificationTransport();
			}
		} , 500);
	}

	public void startNotificationTransport(){
		notificationTransport.start();
	}

	@Override
	public void onWebViewFinished(WebView webView) {
		sendNewMesasgeAndNewEventToWebView(webView);
	}

	public void onMessageClicked(String messageID, String messageType) {
		JWMessage message = this.notificationTransport.loadMessage(messageID , convertFromString(messageType));
		if (message != null){
			WebViewEventHelper.dispatchEventToAllWebViews(MESSAGE_CLICKED , message);
		}
	}

	protected void sendNewMesasgeAndNewEventToWebView(WebView webView){
		// Iterates over a copy, so the transport's list can change while events are dispatched.
		List<JWMessage> messages = new ArrayList<JWMessage>(notificationTransport.getMessages());
		for(JWMessage message : messages){
			if (message.is(JWMessageType.JWMessageNewEvent)){
				WebViewEventHelper.dispatchEventToWebView(NEW_EVENT,message , webView);
			}else if (message.is(JWMessageType.JWMessageNewMessage)){
				WebViewEventHelper.dispatchEventToWebView(NEW_MESSAGE,message,webView);
			}
		}

		// If the app is currently handling a notification, the matching message is also sent as a
		// click event to this web view.
		if (currentNotificationID() != null){
			JWMessage message = this.notificationTransport.loadMessage(currentNotificationID(),
					JWMessageType.JWMessageNewMessage);
			if (message != null){
				WebViewEventHelper.dispatchEventToWebView(MESSAGE_CLICKED,message,webView);
			}
		}

	}


	static class ArgsProcessor implements MenuItem.OnMenuItemClickListener {

		JSONObject args;

		ArgsProcessor(JSONObject args){
			this.args = args;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			try {
				new PageSupport().processAction(args);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			// The click is reported as handled even when processAction threw; errors are only
			// printed.
			return true;
		}
	}

	@Override
	public void generateMenuButton(StageActivity activity,Menu menu, JSONObject newBackButton) {
		// The item is created once per menu. A later call with the same menu keeps its item.
		if (menuItem == null || menu.findItem(menuItem.getItemId()) != menuItem){
			menuItem = menu.add("mail");
			menuItem.setIcon(icon(activity.getPackageHelper()));
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			// The listener is attached only when newBackButton has an action object; otherwise the
			// item shows but has no click handler from this widget.
			JSONObject args = JSONReader.readJSONObject(newBackButton , "action" , null);
			if (args != null){
				menuItem.setOnMenuItemClickListener(new ArgsProcessor(args));
			}
		}
	}

	public static JWMessageType convertFromString(String messageType){
		// Only "event" in any letter case maps to a new event; every other string, such as "chat",
		// is treated as a new message, and a null string throws.
		return messageType.equalsIgnoreCase("event")? JWMessageType.JWMessageNewEvent  : JWMessageType.JWMessageNewMessage;
	}

	public void markLocalMessageReaded(String messageID , String messageType) {
		JWMessage.JWMessageType jwMessageType = convertFromString(messageType);
		this.notificationTransport.markMessageAsReaded(messageID,jwMessageType );
		// Clean notification
		if (currentNotificationID() != null
				&& currentNotificationID().equalsIgnoreCase(messageID)) {
			NotificationManager mNotificationManager = (NotificationManager)
					BackendService.getService().getSystemService(Context.NOTIFICATION_SERVICE);
			// cancelAll removes every notification this app has posted, not only the one for this
			// message.
			mNotificationManager.cancelAll();
		}
	}

	public int icon(PackageHelper packageHelper){
		return hasMessages ? packageHelper.drawable("icon_mailbox_full") : packageHelper.drawable("icon_mailbox");
	}

	public void resetItemIcon(){
		if(menuItem != null){
			// The icon is resolved through the top stage's PackageHelper, not through the activity
			// that built the menu.
			menuItem.setIcon(icon(ApplicationStack.stack().topStage().getStageActivity().getPackageHelper()));
		}
	}

	@Override
	public void onNewMessage(JWMessage message) {
		// Set before posting so the posted resetItemIcon picks the full mailbox icon.
		hasMessages = true;
		if(menuItem != null){
			ApplicationStack.stack().topStage().getStageActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					resetItemIcon();
				}
			});
		}
		WebViewEventHelper.dispatchEventToAllWebViews(NEW_MESSAGE , message);
		// A message matching the notification being handled is also announced as clicked.
		if (currentNotificationID() != null && currentNotificationID().equalsIgnoreCase(message.getMessgeID())){
			WebViewEventHelper.dispatchEventToAllWebViews(MESSAGE_CLICKED,message);
		}
	}

	public String currentNotificationID(){
		// Returns null when there is no application or current stanza; callers check for null
		// before comparing IDs.
		return ( Application.app != null && Application.app.getCurrentStanza() != null) ?
				Application.app.getCurrentStanza().getNotificationID().toString() : null;
	}

	@Override
	public void onNewEvent(JWMessage message) {
		WebViewEventHelper.dispatchEventToAllWebViews(NEW_EVENT,message);
	}

	@Override
	public void onEventReaded(JWMessage message) {
		WebViewEventHelper.dispatchEventToAllWebViews(EVENT_READED,message);
	}

	@Override
	public void onMessageClear() {
		hasMessages = false;
		if (menuItem != null){
			ApplicationStack.stack().topStage().getStageActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					resetItemIcon();
				}
			});
		}
	}

	@Override
	public void onAppLogout() {
		this.notificationTransport.stop();
	}
}

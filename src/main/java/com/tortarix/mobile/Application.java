/*
 * Launcher activity that sets up shared helpers, then hands app loading to ApplicationStack once
 * offline data is ready. onCreate must run first. It publishes the instance in the static app
 * field and builds the stack, config, event looper and progress HUD in a fixed order. The backend
 * service is bound on every resume and unbound on every stop, and BackendServiceConnection stores
 * the binder's interface for getBackendService. A launch intent from a notification or a browser
 * link, and later ones through onNewIntent, set the pending open URL. Child StageActivity results
 * drive reload, reset, exit or a delayed page action in onActivityResult.
 */
package com.tortarix.mobile;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.cengalabs.flatui.FlatUI;
import com.tortarix.mobile.async.Processor;
import com.tortarix.mobile.audiorecord.AudioRecordManager;
import com.tortarix.mobile.backend.BackendService;
import com.tortarix.mobile.backend.BackendServiceInterface;
import com.tortarix.mobile.backend.ServerMonitor;
import com.tortarix.mobile.event.ContentInitializer;
import com.tortarix.mobile.event.EventBus;
import com.tortarix.mobile.event.EventCoreLooper;
import com.tortarix.mobile.gps.JLocationHelper;
import com.tortarix.mobile.notification.Receiver;
import com.tortarix.mobile.notification.Stanza;
import com.tortarix.mobile.offline.OfflineAppManager;
import com.tortarix.mobile.open_url.OpenURLManager;
import com.tortarix.mobile.pages.ApplicationStack;
import com.tortarix.mobile.pages.InfoLoader;
import com.tortarix.mobile.pages.PageSupport;
import com.tortarix.mobile.pay.ali.Result;
import com.tortarix.mobile.update.UpdateConfirmReceiver;
import com.tortarix.mobile.util.ConfirmNotificationManager;
import com.tortarix.mobile.util.DeviceReporter;
import com.tortarix.mobile.util.ImageCollection;
import com.tortarix.mobile.util.PackageHelper;
import com.tortarix.mobile.util.WebViewUtil;
import com.tortarix.mobile.view.ProgressDialogSupport;
import com.tortarix.mobile.view.ProgressHUD;
import com.tortarix.mobile.view.Stage;
import com.tortarix.mobile.view.StageActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Application extends FragmentActivity implements ProgressDialogSupport {
    /**
     * Static handle to the live activity, assigned in onCreate after super.onCreate.
     * OneActionProcessor reads running through it rather than through its outer instance.
     */
    public static Application app;
    FrameLayout view;
    CordovaWebView webView;
    /**
     * True from the end of onResume until the start of onPause. OneActionProcessor keeps
     * postponing its action while this is false.
     */
    boolean running = false;
    ApplicationStack applicationStack;
    Processor asyncProcessor;
    CookieManager cookieManager;
    String tortarixPackageName;
    PackageHelper packageHelper;
    ProgressHUD progressDialog;
    private ScheduledExecutorService scheduledExecutorService;
    IntentFilter intentFilter;
	private ServerMonitor serverMonitor;
    private android.app.AlertDialog.Builder alertDialogBuider;
	private AlertDialog alertDialog;
	
	Stanza currentStanza;
	/**
	 * Notification id of the launching intent, or -1 when there is none. It is reset to -1 in
	 * onCreate and on every onPause.
	 */
	Integer fromNotification;
	String notificationMemo;
	
	ServiceConnection serviceConnection;
	EventBus eventBus;
	EventCoreLooper backendEventLooper;
	/**
	 * Null until BackendServiceConnection connects, and null again after a disconnect, so callers
	 * must check before use.
	 */
	BackendServiceInterface backendService;
	String wxAppID;
	IWXAPI iwxapi;
	Receiver receiver;
	
	public Handler getHandler() {
		return mHandler;
	}
	
	/**
	 * Main-thread handler used for delayed work such as OneActionProcessor. Any Message sent to it
	 * must carry a String in obj, because handleMessage casts it to build a Result.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Result resultObj = new Result((String) msg.obj);
			switch (msg.what) {
			}
		};
	};
	
	
	public String getTortarixPackageName() {
		return tortarixPackageName;
	}
	public PackageHelper getPackageHelper() {
		return packageHelper;
	}	
	public Stanza getCurrentStanza() {
		return currentStanza;
	}
	public void setCurrentStanza(Stanza stanza) {
		this.currentStanza = stanza;
	}

	public Integer getFromNotification() {
		return fromNotification;
	}

	public void setFromNotification(Integer notify_id) {
		this.fromNotification = notify_id;
	}
	
	public BackendServiceInterface getBackendService() {
		return backendService;
	}
	
	public void setBackendService(BackendServiceInterface backendService) {
		this.backendService = backendService;
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public EventCoreLooper getBackendEventLooper() {
		return backendEventLooper;
	}

	public void setBackendEventLooper(EventCoreLooper backendEventLooper) {
		this.backendEventLooper = backendEventLooper;
	}
	public Processor getAsyncProcessor() {
		return asyncProcessor;
	}
	public void setAsyncProcessor(Processor asyncProcessor) {
		this.asyncProcessor = asyncProcessor;
	}
		
	public IWXAPI getIwxapi() {
		return iwxapi;
	}
	
	public String getWxAppID() {
		return wxAppID;
	}
	
	public void setWxAppID(String wxAppID) {
		this.wxAppID = wxAppID;
	}
	
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        // Remote WebView debugging is turned on only for KitKat or later and only for builds
        // flagged debuggable.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
		
    	Log.e("StageApplication","OnCreate");
    	fromNotification=-1;
        super.onCreate(savedInstanceState);
        // Set right after super.onCreate, so the helpers initialised below can already reach the
        // activity through Application.app.
        app = this;
        
        InfoLoader.infoLoader().setToApp();
        JLocationHelper.initLocationHelper(this);
        
        // wxAppID is only set through setWxAppID, so the WeChat API is created only when that
        // setter ran before onCreate; otherwise getIwxapi returns null.
        if(wxAppID != null) {
        	iwxapi = WXAPIFactory.createWXAPI(this, wxAppID,true);
        	iwxapi.registerApp(wxAppID);
        }
        else {
        	iwxapi = null;
        }
        
        // The CookieSyncManager instance is created before CookieManager is used and synced, and
        // every web view in the process then accepts cookies.
        CookieSyncManager.createInstance(this);
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieSyncManager.getInstance().sync();
        
        org.apache.cordova.Config.init(this);

        // Setup Layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // PackageHelper resolves resources by name; ImageCollection and the launcher layout below
        // both depend on it, so it must exist first.
        packageHelper = new PackageHelper(this);        
        
        ImageCollection.initImageCollection(this, packageHelper);
        
        // Window features must be requested before content is set, which is why setContentView
        // follows requestWindowFeature.
        setContentView(packageHelper.layout("launcher"));
        
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        
        applicationStack = new ApplicationStack(this);
        
        // TortarixConfig.init builds the config only once per process, so a recreated activity
        // reuses the first parse.
        TortarixConfig.init(this);

        // The backend event looper thread starts here with a ContentInitializer bound to this
        // activity; nothing in this class stops it.
        backendEventLooper = new EventCoreLooper("com.tortarix.event.backend", new ContentInitializer(this));
        backendEventLooper.start();
        
        progressDialog = ProgressHUD.create(this, "");
        asyncProcessor = new Processor();
        
        // Only the connection object is made here. Binding happens in onResume and rebindService,
        // and unbinding in onStop.
        this.serviceConnection = new BackendServiceConnection(this);
        
  

        currentStanza = null;
        tortarixPackageName = getApplicationContext().getPackageName();
        Log.d("TortarixApplication", "OnCreate");
        // readFromNotification runs first and fills currentStanza. A browsable data URI is used
        // only when the launch did not come from a notification.
        if(!readFromNotification() && getIntent().hasCategory(Intent.CATEGORY_BROWSABLE)) { 
        	Uri uri = getIntent().getData();
        	Log.e("APP_BROWSER", String.format("url: %s", uri.toString()));
        	
        	setNewOpenURL(uri);
        }
        AudioRecordManager.manager().initImageCollection(this);
        serverMonitor  = new ServerMonitor(this);
        
        readFromTag(getIntent());             
        FlatUI.initDefaultValues(this);
        
        DeviceReporter.initDeviceReporter();
        
        // Loading is deferred: ApplicationStack starts only when OfflineAppManager calls this
        // runnable after its own initialisation.
        OfflineAppManager.manager().callAfterInitialize(new Runnable() {
			
			@Override
			public void run() {
				startLoadingApplication();
			}
		});
    }
    
    // Notification launch. fromNotification only takes the notify_id after the JSON payload
    // parses. On JSONException it stays -1 and currentStanza is left as an empty Stanza.
    // onCreate and onNewIntent read the intent here; true when it came from a notification.
    boolean readFromNotification() {
        if(getIntent().getBooleanExtra("from_notification", false))
        {
        	Log.d("TortarixApplication", "from notification");
        	String raw_data = getIntent().getStringExtra("notification_data");        	
        	Log.d("TortarixApplication",  raw_data);
        	JSONTokener jsonParser = new JSONTokener(raw_data);
        	
        	try {
        		Integer notificationID = getIntent().getIntExtra("notify_id", -1);        	
	        	notificationMemo = getIntent().getStringExtra("message_memo");
	        	currentStanza = new Stanza();
				JSONObject jsonObj = (JSONObject)jsonParser.nextValue();
				currentStanza.decodeFromJSONObject(jsonObj);
				
				Log.d("TortarixApplication", String.format("NotificcationID: %d", notificationID));
	        	fromNotification = notificationID;
	        	
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	
        	// Returns true even when the payload failed to parse, so callers still treat the
        	// intent as a notification launch.
        	return true;
        }
        return false;
    }
    
    /**
     * Opens a StageActivity for the given stage index with request code 1. Its result code is
     * handled in onActivityResult.
     */
    public void startStageAtIndex(int app_index) {
    	
        Intent intent = new Intent(this, StageActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("stage_index", app_index);
        intent.putExtras(extras);
        startActivityForResult(intent, 1);
    }
    
	public ScheduledExecutorService getScheduledExecutorService() {
    	return scheduledExecutorService;
	}    
	
	protected void startLoadingApplication() {
        applicationStack.startLoadingApplication();
	}    
	
	@SuppressLint("NewApi") 
	@Override
    protected void onPause() {
		Log.e("StageApplication","OnPause");
		// Cleared before super.onPause, so queued OneActionProcessor runs wait from this point on.
		running=false;

		super.onPause();
		
		dismissProgressDialog();
		
    	if ((alertDialog != null) && alertDialog.isShowing()) {
    		// The dialog is only hidden, so alertDialog keeps its reference until
    		// showConfirmDialog clears it.
    		alertDialog.hide();
    	}

		// Because the id is cleared on every pause, getFromNotification reports a notification
		// launch only until the activity first leaves the foreground.
		fromNotification=-1;
        
    }
    
    @SuppressLint("NewApi") 
	@Override
    protected void onStop() {
    	
    	Log.e("StageApplication","OnStop");
    	dismissProgressDialog();
    	
    	try {
    		// Pairs with bindService in onResume. unbindService throws IllegalArgumentException
    		// when the connection is not bound, which the catch absorbs.
    		unbindService(serviceConnection);
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	super.onStop();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
    	Log.e("StageApplication","OnResume");
    	
    	dismissProgressDialog();
    	
    	// The version check runs on every resume, not just on the first launch.
    	UpdateConfirmReceiver.checkVersion(this);

    	try {
    		Intent backendServiceIntent = new Intent(this, BackendService.class);
			// Starting the service before binding keeps it alive after onStop unbinds, because a
			// started service runs until it is stopped.
			startService(backendServiceIntent);
	    	bindService(backendServiceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);                
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	ConfirmNotificationManager.manager().onActivityResume(this);
    	// Set last, after the service and notification setup, so delayed actions run only on a
    	// fully resumed activity.
    	running=true;
    	
    };
    
    
	/**
	 * Repeats the start-and-bind steps of onResume for callers outside the lifecycle. An existing
	 * binding with the same connection is reused by Android.
	 */
	public void rebindService() {
    	try {
			Intent backendServiceIntent = new Intent(this, BackendService.class);
			startService(backendServiceIntent);    	
			bindService(backendServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	 @Override
    public void onStart() {
    	Log.e("StageApplication","OnStart");
        super.onStart();
    }
    
   

    @Override
    protected void onDestroy() {
    	// shutdownNow interrupts running tasks and drops pending scheduled tasks on the shared
    	// executor.
    	scheduledExecutorService.shutdownNow();
    	super.onDestroy();    	
    }

	@Override
	public void onNewIntent(Intent intent) {

		Log.d("TortarixApplication", "OnNewIntent");
		super.onNewIntent(intent); 
		// readFromNotification reads getIntent(), so the new intent must be installed first or the
		// old launch intent would be parsed again.
		setIntent(intent);
		
		// A browser link or a notification tap while already running finishes every Stage, stores
		// the new URL, logs out and reloads the stack, in that order.
		if(readFromNotification() || intent.hasCategory(Intent.CATEGORY_BROWSABLE)) { 
			Log.e("TortarixApplication", "OnNewIntentFromBrowser");
			List<Stage> stages =ApplicationStack.stack().getAppStages(); 
			if(stages.size() > 0) {
				Log.e("TortarixApplication", "Size > 0");
				for(Stage stage : stages) {
					stage.realFinish();
				}
			}
			
			Uri uri = intent.getData();
			
			// Notification intents may carry no data URI, in which case only the logout and reload
			// happen.
			if(uri != null) {
				setNewOpenURL(uri);
			}
    		ApplicationStack.stack().getManager().appLogout();
    		ApplicationStack.stack().startLoadingApplicationAgian();
		}
		
	}
	
    /**
     * Builds a script that creates a bubbling, cancelable DOM event named by event, with detail
     * taken from memo, and runs it in webView. For example, popEvent("sync", "{\"n\":2}")
     * dispatches an event whose detail is the object {"n":2}.
     */
    public void popEvent(String event, String memo) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("");
        buffer.append("var evt = document.createEvent( 'Event' );");
        buffer.append(String.format("evt.initEvent( %s, true, true );", JSONObject.quote(event)));
        buffer.append(String.format("evt.detail = %s;", toJavascriptValue(memo)));
        buffer.append("document.dispatchEvent(evt);");
        Log.d("TortarixApplication", "Pop event to web");
        WebViewUtil.runJavascript(webView, buffer.toString());        
    }

    /**
     * Turns memo into a JavaScript literal. Null gives "null"; JSON text such as "42" or "true" is
     * emitted as parsed; a parsed string is re-quoted. Text that fails to parse, such as "{x",
     * becomes one quoted string literal.
     */
    private static String toJavascriptValue(String memo) {
        if (memo == null) {
            return "null";
        }
        try {
            Object value = new JSONTokener(memo).nextValue();
            if (value instanceof String) {
                return JSONObject.quote((String) value);
            }
            return String.valueOf(value);
        } catch (JSONException e) {
            return JSONObject.quote(memo);
        }
    }
	
	// onActivityResult is called when child Activity finish
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// A simple reset only logs. A reboot restarts loading, a reset loads again, an exit logs
		// out before finishing, and an action schedules a page action.
		if (resultCode == Stage.RESULT_WITH_SIMPLE_RESET) {
			Log.e("Stage", "Applicationm RESULT_WITH_SIMPLE_RESET");
		}
		else if (resultCode == Stage.RESULT_WITH_REBOOT) {
			applicationStack.restartLoadingApplication();
		}
		else if (resultCode == Stage.RESULT_WITH_RESET) {
			applicationStack.startLoadingApplicationAgian();
		}
		else if (resultCode == Stage.RESULT_WITH_EXIT) {
			ApplicationStack.stack().getManager().appLogout();
			finish();
		}
		else if (resultCode == Stage.RESULT_WITH_ACTION) {
			// The child returns its action as JSON object text in the j_result_action extra. It is
			// processed one second later on the main handler.
			String actionContent = intent.getStringExtra("j_result_action");
        	JSONTokener jsonParser = new JSONTokener(actionContent);
    		JSONObject settings;
			
			try {
				settings = (JSONObject) jsonParser.nextValue();
			
    			getHandler().postDelayed(new OneActionProcessor(settings), 1000);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	} 
	
	/**
	 * Runs a page action from a finished child once this activity is running. While it is paused,
	 * the runnable re-posts itself every 1000 ms until onResume sets running.
	 */
	class OneActionProcessor implements Runnable {
		JSONObject jsonObject;
		
		OneActionProcessor(JSONObject jsonObject) {
			this.jsonObject = jsonObject;
		}
		
		@Override
		public void run() {
			try {
				if(app.running) {
					new PageSupport().processAction(jsonObject);
				}
				else {
					app.getHandler().postDelayed(this, 1000);
				}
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
		}
	}
	
	/**
	 * Converts the service binder into BackendServiceInterface on connect and stores it on the
	 * activity; clears it on disconnect.
	 */
	class BackendServiceConnection implements ServiceConnection {
		Application app;
		
		public BackendServiceConnection(Application app) {
			this.app = app;
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			app.setBackendService(BackendService.BackendServiceBinder.asInterface(iBinder));
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			app.setBackendService(null);
		}
		
	}
	
	private void setNewOpenURL(Uri uri) {
		String strUri = uri.toString();
		String replaceStr =packageHelper.getPackageName() + "://";
		OpenURLManager.manager().setNewOpenURL(strUri.replaceAll(replaceStr, ""));
	}
	
	@Override
	public ProgressHUD getCurrentProgressDialog() {
		return progressDialog;
	}
	
	@Override
	public void dismissProgressDialog() {
		// Safe to call when no HUD exists or it is already hidden; the lifecycle callbacks call it
		// on pause, stop and resume.
		if((progressDialog != null) && (progressDialog.isShowing())) {
			progressDialog.dismiss();
		}
	}
	
	@SuppressLint("NewApi") 
	private boolean readFromTag(Intent in){
        // With no NDEF extras the method returns true. With extras, it returns true only when the
        // first record of the first message decodes as UTF-8 text forming a JSON object; any other
        // payload gives false.
        Parcelable[] rawMsgs = in.getParcelableArrayExtra(android.nfc.NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null) {
                NdefMessage mNdefMsg = (NdefMessage) rawMsgs[0];
                NdefRecord mNdefRecord = mNdefMsg.getRecords()[0];
                if (mNdefRecord != null) {
					try {
						String readResult = new String(mNdefRecord.getPayload(), "UTF-8");
						  JSONObject resultObj = new JSONObject(readResult);
				          return true;
				        } catch (JSONException ex){
				                ex.printStackTrace();
				        } catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
                }

                return false;
        }

        return true;
	}
	

	@Override
	public android.app.AlertDialog.Builder getConfirmMessageAlertDialog() {
		// Created lazily once and reused, so settings applied by one caller persist on the builder
		// for the next.
		if (alertDialogBuider == null) {
			alertDialogBuider = new android.app.AlertDialog.Builder(this);
		}
		return alertDialogBuider;
	}
	
	@Override
	public void showConfirmDialog() {
		// Hides a showing alertDialog and drops the reference; when none is showing, nothing
		// changes.
		if ((alertDialog != null) && alertDialog.isShowing()) {
			alertDialog.hide();
			alertDialog = null;
		}
	}
	
	/**
	 * True only when the top activity of the most recent task belongs to this package. No task, or
	 * a NullPointerException along the way, yields false.
	 */
	public boolean isApplicationRunning() {
		
		try {
			ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);

			List<RunningTaskInfo> taskList = am.getRunningTasks(1);
			if (taskList != null && !taskList.isEmpty()) {
				RunningTaskInfo task = taskList.get(0);
				ComponentName topActivity = task.topActivity;
				if (topActivity != null) {
					String topPackageName = topActivity.getPackageName();
					if (topPackageName != null) {
						String myPackageName = this.getPackageHelper().getPackageName();
						// The top package is compared with PackageHelper's package name, and an
						// empty name counts as a mismatch.
						if (TextUtils.isEmpty(topPackageName) || !topPackageName.equals(myPackageName)) {
							return false;
						}
						else {
							return true;
						}
					}
				}
			}
		}
		catch(NullPointerException npe) {
			npe.printStackTrace();
		}

		return false;
	}
	


}

/*
 * Parses the app's tortarix_config XML resource once into a shared instance reachable through
 * self. The constructor walks the pull-parser events and sorts each recognised tag into scalar
 * settings, plugin and worker name lists, or event-to-class maps. Unknown tags are skipped.
 */
package com.tortarix.mobile;

import android.content.ContextWrapper;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.cordova.LOG;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Process-wide settings read once from res/xml/tortarix_config.xml. Fields keep their defaults when
 * the file or a tag is absent.
 */
public class TortarixConfig {
	public static final String TAG = "TortarixConfig";
	private Boolean debug = false;
	private String weinreHost = null;
	private String weinreName = "anonymous";
	private ArrayList<String> pagePlugins = new ArrayList<String>();
	private ArrayList<String> backendWorkers = new ArrayList<String>();
	private HashMap<String, String> applicationEventMapper;
	private HashMap<String, String> eventMemoMapper;
	
	public HashMap<String, String> getEventMemoMapper() {
		return eventMemoMapper;
	}
	
	private TortarixConfig(ContextWrapper context) {
		// LinkedHashMap keeps the file order of mappings. A repeated eventName replaces the
		// earlier class name but keeps its original position.
		applicationEventMapper = new  LinkedHashMap<String, String>();
		eventMemoMapper = new LinkedHashMap<String, String>();

    	// getIdentifier returns 0 when no such resource exists, which leaves every field at its
    	// default.
    	int id = context.getResources().getIdentifier("tortarix_config", "xml", context.getPackageName());
    	if (id == 0) {
    		LOG.i(TAG, "tortarix_config.xml missing. Ignoring...");
    	} else {

    		XmlResourceParser xml = context.getResources().getXml(id);
    		// Starting at -1 matches no event, so the first pass only advances the parser to its
    		// first event.
    		int eventType = -1;
    		while (eventType != XmlResourceParser.END_DOCUMENT) {
    			if (eventType == XmlResourceParser.START_TAG) {
    				String strNode = xml.getName();
    				if (strNode.equals("debug")){
    					// Only the exact attribute text "true" enables debug; "TRUE" or "1" leave
    					// it false.
    					debug = xml.getAttributeValue(null, "value").equals("true");
    					LOG.i(TAG, "TortarixApplication debug mode: %b", debug);
    				} else if(strNode.equals("weinreHost")){
    					weinreHost = xml.getAttributeValue(null, "value");
    					LOG.i(TAG, "TortarixApplication weinreHost: %s", weinreHost);
    				} else if(strNode.equals("weinreName")){
    					weinreName = xml.getAttributeValue(null, "value");
    					LOG.i(TAG, "TortarixApplication weinreName: %s", weinreName);
    				} else if(strNode.equals("pageLifecyclePlugin")) {
    					String objName = xml.getAttributeValue(null, "name");
    					// Plugin and worker names are appended in file order, and duplicates are
    					// kept.
    					pagePlugins.add(objName);
    					LOG.i(TAG, "TortarixApplication pagePlugin: %s", objName);
    				} else if (strNode.equals("backendWorker")) {
    					String objName = xml.getAttributeValue(null, "name");
    					backendWorkers.add(objName);
    					LOG.i(TAG, "TortarixApplication backendWorker: %s", objName);
    				} else if (strNode.equals("eventMemoMapper")) {
    					String eventName = xml.getAttributeValue(null, "eventName");
    					String className = xml.getAttributeValue(null, "className");
    					LOG.i(TAG, "Event memo mapper: " + eventName + " => " + className );
    					eventMemoMapper.put(eventName, className);
    				} else if (strNode.equals("applicationEventMapper")) {
    					String eventName = xml.getAttributeValue(null, "eventName");
    					String className = xml.getAttributeValue(null, "className");
    					LOG.i(TAG, "App Event mapper: " + eventName + " => " + className );
    					applicationEventMapper.put(eventName, className);
    				}

    			}
    			try {
    				eventType = xml.next();
    			} catch (XmlPullParserException e) {
    				e.printStackTrace();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    		xml.close();
    	}
	}
	/**
	 * Null until init runs; getters must not be called before TortarixConfig.init in
	 * Application.onCreate.
	 */
	public static TortarixConfig self = null;
	/**
	 * Later calls are ignored, so the context of the first caller decides which resource is read.
	 */
	public static void init(ContextWrapper context){
		if(self == null)
			self = new TortarixConfig(context);
	}
	public Boolean isDebug(){
		return debug;
	}
	public String getWeinreHost(){
		return weinreHost;
	}
	public String getWeinreName(){
		return weinreName;
	}
	public ArrayList<String> getPagePlugins(){
		return pagePlugins;
	}
	public ArrayList<String> getBackendWorkers() {
		return backendWorkers;
	}
	public HashMap<String, String> getApplicationEventMapper() {
		return applicationEventMapper;
	}
}

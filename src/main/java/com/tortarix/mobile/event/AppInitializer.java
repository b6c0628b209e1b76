/*
 * Registers slots on an EventBus from a map of event field names to slot class names. For each
 * entry, the name becomes an event code through Event.getEventCodeFromName, the class is loaded
 * and built through its no-argument constructor, and the new instance is inserted under that code.
 */
package com.tortarix.mobile.event;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 用于在应用启动后，进行相关的逻辑管理
 * 
 * 
 */
public class AppInitializer {

	EventBus eventBus;
	
	HashMap<String, String> mapper;
	
	public AppInitializer(EventBus bus,HashMap<String, String> initMapper) {
		eventBus = bus;
		this.mapper = initMapper; 
	}
	
	public void init() {
		
		// HashMap iteration order is unspecified, so several slots mapped to one event code may be
		// added, and later called, in any order.
		Iterator<String> ite = mapper.keySet().iterator();
		while(ite.hasNext()){
		    String eventName = ite.next();
		    String className = mapper.get(eventName);
		    
			try {
				// An unknown name yields TortarixNull (0), so its slot is registered under code 0.
				Integer eventCode = Event.getEventCodeFromName(eventName);
				// asSubclass throws ClassCastException for a class that does not implement ISlot;
				// each failure is printed and skipped, and the remaining entries still register.
				Class<? extends ISlot> clazz = Class.forName(className).asSubclass(ISlot.class);
				
				ISlot slot = clazz.newInstance();
				
				eventBus.insert(eventCode, slot);
				
				Log.d("AppInitializer","Mapper from "+ eventName +" to " + className);
				
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
}

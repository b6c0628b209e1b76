package com.tortarix.mobile.event;

/**
 * @fields　[TortarixNetworkDown]
 * @fields　[TortarixNetworkOK]
 */
public class Event {

	public static final Integer TortarixNull = 0;
	
	public static final Integer TortarixNetworkOK = 1;

	public static final Integer TortarixNetworkDown = 2;

	public static final Integer TortarixUpdateVersionBroadcast = 3;


	public static final Integer TortarixContentNodeDownloadFile = 4;
	
	public static final Integer TortarixContentNodeUploadFile = 5;
	
	public static final Integer TortarixContentCreate = 6;
	
	public static final Integer TortarixApplicationInitialized = 7;
	
	public static final Integer TortarixContentFetched = 8;
	
	public static final Integer TortarixNotification = 9;
	
	/**
	 * Looks up a public static field of this class by its exact name, e.g. "TortarixNetworkDown"
	 * gives 2. An unknown or inaccessible name falls back to TortarixNull (0) after printing the
	 * stack trace.
	 */
	public static Integer getEventCodeFromName(String eventName) {
		
		Integer eventCode = TortarixNull;

		try {
			eventCode = (Integer) com.tortarix.mobile.event.Event.class.getField(eventName).get(null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return eventCode;
		
	}
	
}

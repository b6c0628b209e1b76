/*
 * Copies a fixed list of EXIF tags from an image into a JSON object.
 */
package com.tortarix.mobile.util;

import android.media.ExifInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies the EXIF tags an image carries into a JSON object, keyed by the tag names.
 */
public class ExifHelper {

	/**
	 * Only these tags are exported; any other tag the image carries is ignored.
	 */
	static final String[] TAGS = { ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE,
			ExifInterface.TAG_MODEL, ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_IMAGE_WIDTH,
			ExifInterface.TAG_IMAGE_LENGTH, ExifInterface.TAG_FLASH, ExifInterface.TAG_FOCAL_LENGTH,
			ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_ISO_SPEED_RATINGS,
			ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
			ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE,
			ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_TIMESTAMP };

	public static void copyExifTo(ExifInterface exif, JSONObject json) throws JSONException {
		for (String tag : TAGS) {
			String value = exif.getAttribute(tag);
			// Absent tags are skipped rather than stored as null, so the JSON holds only the tags
			// the image has. Values stay the strings that ExifInterface returns, and an existing
			// key with the same tag name is overwritten.
			if (value != null) {
				json.put(tag, value);
			}
		}
	}
}

/*
 * Holds the fixed service addresses the app requests. Also builds the User-Agent value from a base
 * name, the default locale's language and the platform's http.agent property.
 */
package com.fendenex.aqicn.airwidget.common;

import java.util.Locale;

public class Conf {
	private static final String UA = "aqicn-android-app-132-85685-Asia";

	/**
	 * Gives base + "-en" + " " + the http.agent value for an English locale. If a step throws, the
	 * text built so far is returned; a missing property appends "null".
	 */
	public static String getUserAgent() {
		String ua = UA;

        try {
            ua += "-" + Locale.getDefault().getLanguage();

            ua += " "  + System.getProperty("http.agent");
        } catch (Exception ex) {
        }

		return ua;
	}

	public final static String MARKER_INFO = "http://map.service.example/services/marker/?m=";
	public final static String JSON_STATIC_DATA = "http://droid.service.example/json/android/";
	public final static String CITYSEARCH = "http://droid.service.example/services/citysearch/?android";

	public final static String JSON_GEO_NEAREST = "http://nearest.service.example/mapq/nearest/?";
	public final static String MARKER_BOUNDS_GET = "http://map.service.example/mapi/?";
	public static final String NEW_SESSION = "http://map.service.example/mapi/?session";

	public final static String MORE_INFO_FEEDBACK = "http://www.service.example/feedback/";
	public final static String MORE_INFO_SMARTAPP = "http://www.service.example/smartapp/";
	public final static String MORE_INFO_UPDATE = "http://www.service.example/android/?update";
}

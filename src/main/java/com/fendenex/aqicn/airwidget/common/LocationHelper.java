package com.fendenex.aqicn.airwidget.common;

import android.content.Context;
import android.location.LocationManager;

/**
 * Chooses the location provider for a geolocation.
 */
public class LocationHelper {

	/**
	 * The enabled provider to use: the network provider before GPS, or null when neither is
	 * enabled.
	 */
	public static String getProvider(Context ctx, LocationManager lm) {
		if (isEnabled(lm, LocationManager.NETWORK_PROVIDER))
			return LocationManager.NETWORK_PROVIDER;
		if (isEnabled(lm, LocationManager.GPS_PROVIDER))
			return LocationManager.GPS_PROVIDER;
		return null;
	}

	/**
	 * A provider the device lacks counts as disabled.
	 */
	private static boolean isEnabled(LocationManager lm, String provider) {
		try {
			return lm.isProviderEnabled(provider);
		} catch (Exception e) {
			XLog.nope();
			return false;
		}
	}
}

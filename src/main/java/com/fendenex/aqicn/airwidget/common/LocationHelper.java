package com.fendenex.aqicn.airwidget.common;

import android.content.Context;
import android.location.LocationManager;

/**
 * Chooses the location provider for a geolocation.
 */
public class LocationHelper {

	/**
	 * The enabled provider to use: the network provider before GPS, or null when neither is
	 * enabled. A null manager is taken from the context.
	 */
	public static String getProvider(Context ctx, LocationManager lm) {
		if (lm == null && ctx != null)
			lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return null;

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

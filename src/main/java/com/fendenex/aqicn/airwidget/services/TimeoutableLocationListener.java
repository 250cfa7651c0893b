package com.fendenex.aqicn.airwidget.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fendenex.aqicn.airwidget.Asia.CityAutolocateActivity;
import com.fendenex.aqicn.airwidget.common.LocationHelper;
import com.fendenex.aqicn.airwidget.common.XLog;

/**
 * One geolocation with a time limit: waits for the first fix of the chosen provider and reports
 * it, or a time-out, exactly once.
 */
public class TimeoutableLocationListener implements LocationListener {

	/**
	 * How long to wait for the first fix.
	 */
	private static final long TIMEOUT_MS = 20000;

	/**
	 * Told once, on the main thread, when the geolocation has ended.
	 */
	public interface LocationTimeoutListener {
		void onGeolocDone(GeoLocInfo geoinfo);
	}

	/**
	 * A location, or the reason there is none. Error codes: 1 time-out, 2 no provider enabled,
	 * 3 resolution ongoing (the codes SettingsFragment shows); 0 for a valid location.
	 */
	public static class GeoLocInfo {
		private final String mGeo;
		private final int mError;

		private GeoLocInfo(String geo, int error) {
			mGeo = geo;
			mError = error;
		}

		/**
		 * A valid location, written "1/<lat>/<lon>/<acc>/" as the server's geo parameter expects
		 * (the form of CityAutolocateActivity.getLocString).
		 */
		static GeoLocInfo fromLocation(Location loc) {
			return new GeoLocInfo(CityAutolocateActivity.getLocString(loc), 0);
		}

		public static GeoLocInfo createError(int code) {
			return new GeoLocInfo(null, code);
		}

		public boolean isValid() {
			return mGeo != null;
		}

		/**
		 * The location as "1/<lat>/<lon>/<acc>/", or null for an error.
		 */
		public String getGeo() {
			return mGeo;
		}

		/**
		 * The error code (1, 2 or 3), 0 for a valid location.
		 */
		public int getErrorStringID() {
			return mError;
		}
	}

	private LocationManager mLocMgr = null;
	private LocationTimeoutListener mListener = null;
	private Handler mHandler = null;
	private boolean mDone = false;

	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			XLog.nope();
			finish(GeoLocInfo.createError(1));
		}
	};

	/**
	 * Returns false, and reports nothing, when no location provider is enabled. Otherwise asks the
	 * provider for updates and calls listener.onGeolocDone once: with the first fix, or with
	 * error 1 when none arrived within the time limit.
	 */
	public boolean startGeoLoc(Context ctx, LocationTimeoutListener listener) {
		try {
			mLocMgr = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			String provider = LocationHelper.getProvider(ctx, mLocMgr);
			if (provider == null) {
				XLog.nope();
				return false;
			}

			mListener = listener;
			mDone = false;
			mHandler = new Handler(Looper.getMainLooper());
			mLocMgr.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
			mHandler.postDelayed(mTimeout, TIMEOUT_MS);
			return true;
		} catch (Exception e) {
			// e.g. the location permission is missing: treated as no usable provider.
			XLog.nope();
			stop();
			return false;
		}
	}

	private void stop() {
		try {
			if (mLocMgr != null) mLocMgr.removeUpdates(this);
		} catch (Exception e) {
			XLog.nope();
		}
		if (mHandler != null) mHandler.removeCallbacks(mTimeout);
	}

	private void finish(GeoLocInfo info) {
		if (mDone) return;
		mDone = true;
		stop();
		if (mListener != null) mListener.onGeolocDone(info);
	}

	@Override
	public void onLocationChanged(Location loc) {
		XLog.nope();
		if (loc != null) finish(GeoLocInfo.fromLocation(loc));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}

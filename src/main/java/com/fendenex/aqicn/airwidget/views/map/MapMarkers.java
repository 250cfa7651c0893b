package com.fendenex.aqicn.airwidget.views.map;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.fendenex.aqicn.airwidget.common.Conf;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.AppModel;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * The station markers of the map: first the feed's nearest stations, then the stations of the
 * visible box as the server sends them.
 */
public class MapMarkers
{
	public static final String MAPMARKERLOADED = "com.fendenex.aqicn.airwidget.intent.action.MAPMARKERLOADED";

	private final MapView mMapView;
	private final MapSortedOverlay mOverlay;
	private int mNorth = Integer.MIN_VALUE, mSouth = Integer.MAX_VALUE;
	private int mEast = Integer.MIN_VALUE, mWest = Integer.MAX_VALUE;

	public MapMarkers(AppModel model, MapView map, MapSortedOverlay overlay, JSONArray nearest)
	{
		mMapView = map;
		mOverlay = overlay;
		for (int i = 0; nearest != null && i < nearest.length(); i++) {
			GeoPoint p = add(nearest.optJSONObject(i));
			if (p != null) {
				mNorth = Math.max(mNorth, p.getLatitudeE6());
				mSouth = Math.min(mSouth, p.getLatitudeE6());
				mEast = Math.max(mEast, p.getLongitudeE6());
				mWest = Math.min(mWest, p.getLongitudeE6());
			}
		}
		mMapView.invalidate();
	}

	/**
	 * The box around the nearest stations, with a margin so none sits on the edge.
	 */
	public BoundingBoxE6 getBounds()
	{
		if (mNorth < mSouth) return mMapView.getBoundingBox();
		int dlat = Math.max((mNorth - mSouth) / 10, 10000);
		int dlon = Math.max((mEast - mWest) / 10, 10000);
		return new BoundingBoxE6(mNorth + dlat, mEast + dlon, mSouth - dlat, mWest - dlon);
	}

	/**
	 * Loads the stations inside the box in the background; the reply comes back as the
	 * MAPMARKERLOADED broadcast (extra "json", null when loading failed).
	 */
	public void updateMarkers(final Context ctx, BoundingBoxE6 box, int zoom)
	{
		final String url = Conf.MARKER_BOUNDS_GET + "bounds="
				+ box.getLatSouthE6() / 1E6 + "," + box.getLonWestE6() / 1E6 + ","
				+ box.getLatNorthE6() / 1E6 + "," + box.getLonEastE6() / 1E6
				+ "&zoom=" + zoom + Util.getDataUrlExtraInfo(ctx);

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... v) {
				try {
					DefaultHttpClient httpClient = new DefaultHttpClient();
					httpClient.getParams().setParameter("http.useragent", Conf.getUserAgent());
					HttpResponse response = httpClient.execute(new HttpGet(url));
					return EntityUtils.toString(response.getEntity(), "UTF-8");
				} catch (Exception e) {
					XLog.nope();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String json) {
				Intent i = new Intent(MAPMARKERLOADED);
				i.putExtra("json", json);
				ctx.sendBroadcast(i);
			}
		}.execute();
	}

	/**
	 * Adds the stations of a reply ({"d": [...]}); a station already shown is replaced, not doubled.
	 */
	public void addMarkers(JSONObject reply)
	{
		JSONArray d = reply.optJSONArray("d");
		for (int i = 0; d != null && i < d.length(); i++)
			add(d.optJSONObject(i));
		mMapView.invalidate();
	}

	private GeoPoint add(JSONObject station)
	{
		try {
			JSONArray g = station.getJSONArray("g");
			GeoPoint p = new GeoPoint(g.getDouble(0), g.getDouble(1));
			String key = station.optString("key", p.getLatitudeE6() + "," + p.getLongitudeE6());
			mOverlay.add(key, p, station.optString("v", "-"));
			return p;
		} catch (Exception e) {
			XLog.nope();
			return null;
		}
	}
}

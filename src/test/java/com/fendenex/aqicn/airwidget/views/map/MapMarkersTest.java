package com.fendenex.aqicn.airwidget.views.map;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.AppHost;
import com.fendenex.aqicn.airwidget.Asia.MainActivity;
import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.views.fragments.MapViewFragment;
import com.fendenex.aqicn.airwidget.views.subviews.ViewPager;

import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Map page: the feed's nearest stations, then the stations of the visible box from the server. */
@RunWith(RobolectricTestRunner.class)
public class MapMarkersTest {
	MainActivity act;
	MapView map;
	MapSortedOverlay overlay;

	static JSONArray get(String url) throws Exception {
		JSONObject o = AppHost.get(url);
		return o.has("d") ? o.getJSONArray("d") : o.getJSONArray("nearest");
	}

	static Set<String> keys(JSONArray a) throws Exception {
		Set<String> s = new HashSet<>();
		for (int i = 0; i < a.length(); i++) s.add(a.getJSONObject(i).getString("key"));
		return s;
	}

	Set<String> shown() {
		Set<String> s = new HashSet<>();
		for (MapSortedOverlay.Marker m : overlay.mMarkers) s.add(m.key);
		return s;
	}

	/** Finds the map page's map and overlay; true once it holds markers. */
	boolean find() {
		for (Fragment f : act.getSupportFragmentManager().getFragments())
			if (f instanceof MapViewFragment && f.getView() != null) {
				map = f.getView().findViewById(R.id.mapview);
				overlay = (MapSortedOverlay) map.getOverlays().get(0);
				return !overlay.mMarkers.isEmpty();
			}
		return false;
	}

	/** Launches the app on the default city and waits for the map page to hold its markers. */
	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.await(this::find);
		AppHost.settle(500); // the start's reloads may rebuild the pages
		assertTrue(find());
	}

	@Test
	public void nearestStationsMarkedAndZoomed() throws Exception {
		JSONArray near = get("http://mapidroid.aqicn.org/aqicn/json/android/beijing/v11.json");
		assertEquals(keys(near), shown());
		assertEquals(near.length(), overlay.mMarkers.size());
		// the visible box holds every station and is zoomed in on them (within 2 zoom levels)
		BoundingBoxE6 box = map.getBoundingBox();
		double w = 180, e = -180;
		for (int i = 0; i < near.length(); i++) {
			JSONArray g = near.getJSONObject(i).getJSONArray("g");
			assertTrue(box.contains((int) (g.getDouble(0) * 1E6), (int) (g.getDouble(1) * 1E6)));
			w = Math.min(w, g.getDouble(1));
			e = Math.max(e, g.getDouble(1));
		}
		assertTrue(box.getLongitudeSpanE6() < 4 * (e - w) * 1E6);
	}

	@Test
	public void shownPageLoadsVisibleBoxOnce() throws Exception {
		Set<String> near = shown();
		((ViewPager) act.findViewById(R.id.pager)).setCurrentItem(0);
		BoundingBoxE6 b = map.getBoundingBox();
		Set<String> inBox = keys(get("http://map.service.example/mapi/?bounds=" + b.getLatSouthE6() / 1E6 + ","
				+ b.getLonWestE6() / 1E6 + "," + b.getLatNorthE6() / 1E6 + "," + b.getLonEastE6() / 1E6));
		assertFalse(near.containsAll(inBox));
		AppHost.await(() -> shown().containsAll(inBox)
				&& ((TextView) act.findViewById(R.id.mapview_infotext)).getVisibility() != View.VISIBLE);
		AppHost.settle(300);
		assertEquals(shown().size(), overlay.mMarkers.size()); // each station once
		int last = -1; // worse values last, drawn on top
		for (MapSortedOverlay.Marker m : overlay.mMarkers) assertTrue(last <= (last = m.value));
	}
}

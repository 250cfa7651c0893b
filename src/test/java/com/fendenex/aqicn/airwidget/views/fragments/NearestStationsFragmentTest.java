/*
 * Tests the nearest-stations page, pager page 3. With the server stopped it shows the feed's
 * nearest list alone; rebuilt with the server up, it must list every station of stations.json,
 * feed entries first, no key twice, each with that station's "v" as AQI text. Tapping row 1 must
 * make it the city, move the pager to page 1 and show its value. Helpers return "" or null before
 * views exist so await can poll.
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.AppHost;
import com.fendenex.aqicn.airwidget.Asia.MainActivity;
import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.model.CityRecord;
import com.fendenex.aqicn.airwidget.views.subviews.ViewPager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NearestStationsFragmentTest {
	/**
	 * Empty until the Current page's view exists.
	 */
	static String aqiText(MainActivity a) {
		TextView v = a.findViewById(R.id.currentAQIvalue);
		return v == null ? "" : v.getText().toString();
	}

	/** The page's root view is its list (the Forecast page has a list of that id too). */
	static ListView list(MainActivity a) {
		ViewPager p = a.findViewById(R.id.pager);
		for (int i = 0; i < p.getChildCount(); i++) {
			View v = ((ViewGroup) p.getChildAt(i)).getChildAt(0); // in the fragment's frame
			if (v.getId() == R.id.citylist) return (ListView) v;
		}
		return null;
	}

	/** Page 3 lists the feed's nearest stations, then adds the server's list (HTTPS) without doubles;
	 *  a tap makes the station the city and the Current page shows its feed. */
	@Test
	public void listsStationsAndTapSelects() throws Exception {
		AppHost.setUp();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.await(() -> aqiText(a).length() > 0);
		JSONArray all = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"),
				"stations.json")), "UTF-8")).getJSONArray("stations");
		JSONArray near = AppHost.feed("beijing").getJSONArray("nearest");
		JSONObject v = new JSONObject();
		// Station key to its "v" value: the AQI text each row must show.
		for (int i = 0; i < all.length(); i++) v.put(all.getJSONObject(i).getString("key"), all.getJSONObject(i).getString("v"));

		ViewPager p = a.findViewById(R.id.pager);
		AppHost.settle(1000); // the start's reloads end
		StubServer.stop(); // the reload fails: the feed's list alone
		try {
			p.setCurrentItem(3, false);
			AppHost.settle(1000);
			ListView l = list(a);
			// Same count and order as the feed's nearest list.
			assertEquals(near.length(), l.getAdapter().getCount());
			for (int i = 0; i < near.length(); i++)
				assertEquals(near.getJSONObject(i).getString("key"), ((CityRecord) l.getAdapter().getItem(i)).key());
		} finally {
			StubServer.start();
		}
		p.setCurrentItem(0, false); // away and back: the page is made again and reloads
		AppHost.pump();
		p.setCurrentItem(3, false);
		// Waits for the server list to merge in; an exact count equal to stations.json then means
		// no key is doubled and every feed entry is among the stations.
		AppHost.await(() -> list(a).getAdapter().getCount() >= all.length());
		ListView l = list(a);
		assertEquals(all.length(), l.getAdapter().getCount());
		HashSet<String> keys = new HashSet<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			String k = ((CityRecord) l.getAdapter().getItem(i)).key();
			if (i < near.length()) assertEquals(near.getJSONObject(i).getString("key"), k);
			// HashSet.add returns false for a key already seen, failing with that key as the
			// message.
			assertTrue(k, keys.add(k));
			TextView aqi = l.getAdapter().getView(i, null, l).findViewById(R.id.cityAQI);
			assertEquals(v.getString(k), aqi.getText().toString());
		}

		// Row 1's JSON supplies the expected city key, id ("u") and the name ("nlo") the title
		// must contain.
		JSONObject st = ((CityRecord) l.getAdapter().getItem(1)).json();
		l.performItemClick(l.getAdapter().getView(1, null, l), 1, l.getAdapter().getItemId(1));
		AppHost.await(() -> aqiText(a).equals(v.getString(st.getString("key"))));
		AqiSettings s = AqiSettings.create(a, MainActivity.widgetID);
		assertEquals(st.getString("key"), s.getCityKey());
		assertEquals(st.getString("u"), s.getCityID());
		// Selecting a station returns the pager to page 1, the Current page.
		assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(a.getTitle().toString().contains(st.getString("nlo")));
	}
}

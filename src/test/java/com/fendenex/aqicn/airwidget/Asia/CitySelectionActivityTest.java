/*
 * Drives CitySelectionActivity under Robolectric against StubServer and compares its list rows,
 * title and result intent with the server's JSON and the bundled cities resource. setUp resets the
 * app's stored settings, grants both location permissions and turns both providers off, so each
 * test switches them on only where it needs a location. Helpers read rows through the adapter, tap
 * rows through performItemClick and fetch the server's "d" arrays. AppHost.await pumps services
 * and the looper until the expected row shows up, since searches and location lookups answer
 * asynchronously.
 */
package com.fendenex.aqicn.airwidget.Asia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.AppHost;
import com.fendenex.aqicn.airwidget.common.Util;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.server.StubServer;

/** The city picker: browse, search, nearest cities, through the activity against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CitySelectionActivityTest {
	private Context app;
	private ShadowLocationManager loc;
	private JSONArray root;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
		// Permissions are granted so the activity's location code can run; whether a location
		// exists is then decided by the providers alone.
		shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		loc = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		providers(false);
		// The top-level groups from R.raw.cities; the browse list shows one row per group after
		// the autolocate row.
		root = new JSONArray(Util.getRawResource(app, R.raw.cities));
	}

	private void providers(boolean on) {
		loc.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		loc.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	private static CitySelectionActivity open(String extra) {
		Intent i = new Intent();
		// With null the intent carries no extras; otherwise the named extra is set to true, as
		// with "fromConfigureActivity".
		if (extra != null) i.putExtra(extra, true);
		return Robolectric.buildActivity(CitySelectionActivity.class, i).setup().get();
	}

	private static ListView list(Activity a) {
		return a.findViewById(R.id.citylist);
	}

	private static int count(Activity a) {
		return list(a).getAdapter().getCount();
	}

	/** Row i as drawn: "text1|text2". */
	private static String row(Activity a, int i) {
		// A null convertView makes the adapter build a fresh row, so the texts are read as they
		// would be drawn; text2 may be empty, which leaves "text1|".
		View v = list(a).getAdapter().getView(i, null, list(a));
		return ((TextView) v.findViewById(android.R.id.text1)).getText() + "|"
				+ ((TextView) v.findViewById(android.R.id.text2)).getText();
	}

	private static void tap(Activity a, int i) {
		ListView l = list(a);
		// Fires the list's item click listener with i as both position and id, without a touch
		// event.
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
	}

	private static JSONArray server(String path) throws Exception {
		// Same host for every query; only the answer's "d" array is returned.
		return AppHost.get("http://mapidroid.aqicn.org" + path).getJSONArray("d");
	}

	private static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(20);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private void assertPicked(Activity a, JSONObject st) throws Exception {
		// Checks the result mapping used by search and nearest picks: "u" to cityID, "nlo" to
		// cityNameEn, "nna" to cityNameNa and "key" to cityKey.
		assertTrue(a.isFinishing());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(st.getString("u"), r.getStringExtra("cityID"));
		assertEquals(st.getString("nlo"), r.getStringExtra("cityNameEn"));
		assertEquals(st.getString("nna"), r.getStringExtra("cityNameNa"));
		assertEquals(st.getString("key"), r.getStringExtra("cityKey"));
	}

	@Test
	public void browseGroupBackAndPickCity() throws Exception {
		CitySelectionActivity a = open(null);
		String all = a.getString(R.string.act_selectcity) + ": " + a.getString(R.string.citylist_all);
		assertEquals(all, a.getTitle().toString());
		// Row 0 is the autolocate row, so a group at index k sits in row k+1.
		assertEquals(root.length() + 1, count(a)); // autolocate row, then the groups
		JSONObject g = root.getJSONObject(1);
		// Row 2 therefore opens group root[1]; the title then shows the part of its "n" before the
		// slash.
		tap(a, 2);
		assertEquals(a.getString(R.string.act_selectcity) + ": " + g.getString("n").split("/")[0], a.getTitle().toString());
		assertEquals(g.getJSONArray("l").length(), count(a));
		// The search box is hidden while a group is open.
		assertEquals(View.GONE, a.findViewById(R.id.citysearchdiv).getVisibility());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(all, a.getTitle().toString());
		assertEquals(root.length() + 1, count(a));
		// Back inside a group returns to the group list instead of closing the activity.
		assertFalse(a.isFinishing());
		tap(a, 2);
		// Inside a group there is no autolocate row, so row 1 is city l[1]; its "n" splits into
		// English name and native name.
		tap(a, 1);
		JSONObject c = g.getJSONArray("l").getJSONObject(1);
		String[] n = c.getString("n").split("/");
		assertTrue(a.isFinishing());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals(c.getString("u"), r.getStringExtra("cityID"));
		assertEquals(n[0], r.getStringExtra("cityNameEn"));
		assertEquals(n[1], r.getStringExtra("cityNameNa"));
		// A city picked by browsing carries no cityKey, unlike picks from search or the nearest
		// list.
		assertFalse(r.hasExtra("cityKey"));
	}

	@Test
	public void searchShowsLoadingThenStationsAndPicks() throws Exception {
		// stopped and started again (as under the autolocate screen): the answers still arrive
		CitySelectionActivity a = Robolectric.buildActivity(CitySelectionActivity.class, new Intent())
				.setup().pause().stop().start().resume().get();
		((EditText) a.findViewById(R.id.citysearch)).setText("beij");
		String loading = a.getString(R.string.citysearch_loading);
		// Right after typing and before any pumping, the list holds a single loading row with
		// empty text2, so the search answer arrives later.
		assertEquals(loading + "|", row(a, 0));
		assertEquals(1, count(a));
		JSONArray d = server("/services/citysearch/?android&city=beij");
		// At least two results are needed so that tapping row 1 picks a real station.
		assertTrue(d.length() > 1);
		AppHost.await(() -> !row(a, 0).startsWith(loading));
		assertEquals(a.getString(R.string.act_selectcity) + ": " + a.getString(R.string.citysearch_title), a.getTitle().toString());
		assertEquals(d.length(), count(a));
		for (int i = 0; i < d.length(); i++)
			assertTrue(row(a, i).startsWith(d.getJSONObject(i).getString("nlo") + "|" + d.getJSONObject(i).getString("nna")));
		tap(a, 1);
		assertPicked(a, d.getJSONObject(1));
	}

	@Test
	public void searchWithoutMatchFailureAndClearing() throws Exception {
		CitySelectionActivity a = open(null);
		EditText s = a.findViewById(R.id.citysearch);
		s.setText("qxzv");
		// Confirms the server answers with an empty list, so the "none" row and not the error row
		// is expected.
		assertEquals(0, server("/services/citysearch/?android&city=qxzv").length());
		AppHost.await(() -> row(a, 0).equals(a.getString(R.string.citysearch_none) + "|"));
		StubServer.stop(); // the search answer is then unreadable: the error row
		try {
			s.setText("tokyo");
			AppHost.await(() -> row(a, 0).equals(a.getString(R.string.citysearch_error) + "|"));
		} finally {
			// Restarted in finally so later tests find the server running even when the wait
			// fails.
			StubServer.start();
		}
		// The error row is an information row: tapping it must not finish the activity.
		tap(a, 0); // an info row is no pick
		assertFalse(a.isFinishing());
		s.setText("");
		// Clearing the search text brings back the full browse list with the autolocate row first.
		assertEquals(root.length() + 1, count(a));
		assertTrue(row(a, 0).startsWith(a.getString(R.string.citylist_autolocate) + "|"));
	}

	/** The start-up geolocation names the nearest station in the autolocate row: by fix, else by network. */
	@Test
	public void startupAutolocationFillsAutolocateRow() throws Exception {
		providers(true);
		CitySelectionActivity a = open(null);
		// Lets the work started at creation run before the location is delivered.
		AppHost.pump();
		loc.simulateLocation(fix(35.6, 139.7));
		// A located query carries "geo=1/lat/lon/"; the second activity, with providers off, uses
		// the query without it and gets the server's network answer.
		String near = server("/mapq/nearest/?geo=1/35.6/139.7/").getJSONObject(0).getString("nlo");
		String head = a.getString(R.string.citylist_autolocate) + "|";
		// The autolocate row keeps its title and shows citylist_autolocate_found formatted with
		// the nearest station's "nlo" in text2.
		AppHost.await(() -> row(a, 0).equals(head + a.getString(R.string.citylist_autolocate_found, near)));
		providers(false);
		CitySelectionActivity b = open(null);
		String net = server("/mapq/nearest/").getJSONObject(0).getString("nlo");
		AppHost.await(() -> row(b, 0).equals(head + b.getString(R.string.citylist_autolocate_found, net)));
	}

	/** Taps the autolocate row, runs CityAutolocateActivity (with the fix, if any) and hands its result back. */
	private CitySelectionActivity autolocate(String extra, Location fix) throws Exception {
		CitySelectionActivity a = open(extra);
		tap(a, 0);
		// The tap must start CityAutolocateActivity for a result; its intent is then run as a
		// separate activity.
		IntentForResult i = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CityAutolocateActivity.class.getName(), i.intent.getComponent().getClassName());
		CityAutolocateActivity c = Robolectric.buildActivity(CityAutolocateActivity.class, i.intent).setup().get();
		// The location is delivered only after that activity is set up; null leaves it without a
		// location.
		if (fix != null) loc.simulateLocation(fix);
		AppHost.await(c::isFinishing);
		// The result code and intent are handed back to the picker as the system would on return.
		shadowOf(a).receiveResult(i.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		return a;
	}

	/** The rows shown are the server's nearest stations, one per city, then the separator. */
	private JSONArray assertNearest(Activity a, String query) throws Exception {
		// Asks for 50 stations and keeps only the first station of each city, by "u", in the
		// server's order.
		JSONArray d = server("/mapq/nearest/?n=50" + query), want = new JSONArray();
		HashSet<String> seen = new HashSet<String>();
		for (int i = 0; i < d.length(); i++)
			if (seen.add(d.getJSONObject(i).getString("u"))) want.put(d.getJSONObject(i));
		// Requires duplicates in the answer, so the one-per-city rule is actually exercised.
		assertTrue(want.length() < d.length());
		for (int i = 0; i < want.length(); i++)
			assertTrue(row(a, i).startsWith(want.getJSONObject(i).getString("nlo") + "|"));
		assertEquals(a.getString(R.string.citylist_all) + "|", row(a, want.length()));
		// After the nearest rows come the citylist_all separator row and then the groups, with no
		// autolocate row: e.g. 12 cities and 20 groups give 33 rows.
		assertEquals(want.length() + 1 + root.length(), count(a));
		assertEquals(a.getString(R.string.act_selectcity) + ": " + a.getString(R.string.citylist_autolocate), a.getTitle().toString());
		return want;
	}

	@Test
	public void autolocateActivityListsNearestCities() throws Exception {
		// Providers off: the nearest list is the server's answer without a geo part.
		assertNearest(autolocate(null, null), ""); // no provider: the network answer
		providers(true);
		// With providers on, the query carries the same coordinates as the delivered location.
		assertNearest(autolocate(null, fix(39.93, 116.42)), "&geo=1/39.93/116.42/");
	}

	/** From the widget configuration: GPS on picks "nearest station"; back on the nearest list picks the first. */
	@Test
	public void fromConfigureActivity() throws Exception {
		providers(true);
		CitySelectionActivity a = open("fromConfigureActivity");
		// In configure mode with GPS on, tapping row 0 finishes at once with selectNearestStation
		// and starts no autolocate activity.
		tap(a, 0);
		assertTrue(a.isFinishing());
		assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("selectNearestStation", false));
		providers(false);
		CitySelectionActivity b = autolocate("fromConfigureActivity", null);
		JSONArray want = assertNearest(b, "");
		// A full back press, key down then key up, is sent on the nearest list.
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertPicked(b, want.getJSONObject(0));
	}
}

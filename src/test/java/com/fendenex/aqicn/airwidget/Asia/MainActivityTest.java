/*
 * Each test starts MainActivity as a launcher would and waits for the first AQI text before
 * acting. The tests check the default city against its feed and geolocation from the menu with and
 * without a provider. They also cover a server that accepts connections but never answers, and the
 * version shown by the About screen. Expected values come from StubServer's feed and nearest
 * lists, and the expected colour from the feed's share image.
 */
package com.fendenex.aqicn.airwidget.Asia;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.AppHost;
import com.fendenex.aqicn.airwidget.model.AqiSettings;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** The start, geolocate from the menu, About. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	MainActivity a;
	ShadowLocationManager loc;

	@Before
	public void up() throws Exception {
		AppHost.setUp();
		a = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The shadow turns providers on and off and delivers locations to the activity's
		// listeners.
		loc = shadowOf((LocationManager) a.getSystemService(LocationManager.class));
		AppHost.await(() -> aqi().length() > 0); // the first, silent load
	}

	String aqi() {
		TextView v = a.findViewById(R.id.currentAQIvalue);
		return v == null ? "" : v.getText().toString();
	}

	@Test
	public void startShowsDefaultCity() throws Exception {
		JSONObject f = AppHost.feed("beijing");
		int v = f.getInt("aqi");
		assertEquals("" + v, aqi());
		assertTrue(a.getTitle().toString().contains(f.getString("nameen")));
		// the level: the msglight_aqi_LO_HI text of the band holding the server's AQI
		int[] b = { 0, 50, 100, 150, 200, 300, 500 };
		int i = 0;
		while (v >= b[i + 1]) i++;
		int id = a.getResources().getIdentifier("msglight_aqi_" + b[i] + "_" + b[i + 1], "string", a.getPackageName());
		assertEquals(a.getString(id), ((TextView) a.findViewById(R.id.currentAQImessage)).getText().toString());
		// the colour: the server's share image is drawn in the AQI colour
		int c = ImageIO.read(new URL(f.getString("wgt"))).getRGB(0, 0);
		assertEquals(c & 0xffffff, ((ColorDrawable) a.findViewById(R.id.currentAQIvalue).getBackground()).getColor() & 0xffffff);
	}

	@Test
	public void geolocateShowsNearestStation() throws Exception {
		loc.setProviderEnabled(NETWORK_PROVIDER, true);
		shadowOf(a).clickMenuItem(R.id.action_geolocate);
		// The location is only simulated once the activity has registered a listener; before that
		// it would reach no one.
		AppHost.await(() -> !loc.getLocationUpdateListeners().isEmpty());
		Location l = new Location(NETWORK_PROVIDER); // near Chengdu
		l.setLatitude(30.6);
		l.setLongitude(104.1);
		l.setAccuracy(50);
		l.setTime(System.currentTimeMillis());
		loc.simulateLocation(l);
		// Same coordinates as the delivered location; the first station's "v" must become the
		// shown AQI and its "nlo" appear in the title.
		JSONObject st = AppHost.get("http://wind.waqi.info/mapq/nearest/?geo=1/30.6/104.1/")
				.getJSONArray("d").getJSONObject(0);
		AppHost.await(() -> aqi().equals(st.getString("v")));
		assertTrue(a.getTitle().toString().contains(st.getString("nlo")));
	}

	@Test
	public void geolocateWithoutProviderFails() throws Exception {
		loc.setProviderEnabled(NETWORK_PROVIDER, false);
		loc.setProviderEnabled(GPS_PROVIDER, false);
		shadowOf(a).clickMenuItem(R.id.action_geolocate);
		String msg = a.getString(R.string.error_loading_toast);
		AppHost.await(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
		// The stored settings of the main view must also record the geolocation error code.
		assertEquals(2, AqiSettings.create(a, MainActivity.widgetID).getGeoInfoErrorStringID());
	}

	@Test
	public void stalledServerEndsReloadAsFailure() throws Exception {
		StubServer.stop();
		try (ServerSocket stalled = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) { // never answers
			shadowOf(a).clickMenuItem(R.id.action_refresh);
			String msg = a.getString(R.string.error_loading_toast);
			AppHost.await(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restarted in finally so later tests find the server running even when the wait
			// fails.
			StubServer.start();
		}
	}

	@Test
	public void aboutShowsVersion() throws Exception {
		shadowOf(a).clickMenuItem(R.id.action_settings);
		// The settings item shows a view that holds the About entry; the wait covers that view
		// appearing later.
		AppHost.await(() -> a.findViewById(R.id.act_about) != null);
		a.findViewById(R.id.act_about).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, i).setup().get();
		// The expected version is read from versionName in the manifest source, so the About
		// screen must show it.
		Matcher m = Pattern.compile("versionName=\"([^\"]+)\"")
				.matcher(new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8"));
		assertTrue(m.find());
		assertTrue(((TextView) info.findViewById(R.id.info_version)).getText().toString().contains(m.group(1)));
	}
}

/*
 * Robolectric tests of the settings page (page 4), opened either from the main activity or from a
 * widget's ClickActivity. open() builds the screen with the current id as its cityID extra, waits
 * for the Current page, lets startup reloads end and moves the pager. tap() clicks a view, runs
 * pending work and returns the activity the click started, if any. stored() re-reads the settings
 * for the id, so assertions see what was saved rather than what is on screen. The id field starts
 * as the main activity's own id; the widget test replaces it with each newly created widget's id.
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.AppHost;
import com.fendenex.aqicn.airwidget.Asia.CityAirWidget;
import com.fendenex.aqicn.airwidget.Asia.CitySelectionActivity;
import com.fendenex.aqicn.airwidget.Asia.ClickActivity;
import com.fendenex.aqicn.airwidget.Asia.InfoActivity;
import com.fendenex.aqicn.airwidget.Asia.MainActivity;
import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.views.subviews.ViewPager;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings page (page 4 when the feed has a forecast, as Beijing's does). */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
	Application app;
	Activity a;
	/**
	 * Mutable so that open() and stored() follow whichever widget the widget test has just
	 * created.
	 */
	int id = MainActivity.widgetID;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	String text(int v) {
		TextView t = a.findViewById(v);
		// A missing view reads as an empty string, so an await on a page not yet built keeps
		// polling instead of throwing.
		return t == null ? "" : t.getText().toString();
	}

	/** Starts the screen, waits for the Current page and moves the pager. */
	void open(Class<? extends Activity> c, int page) throws Exception {
		// The cityID extra carries the int id that the screen loads its settings for.
		a = Robolectric.buildActivity(c, new Intent(app, c).putExtra("cityID", id)).setup().get();
		AppHost.await(() -> text(R.id.currentAQIvalue).length() > 0);
		AppHost.settle(1000); // the start's reloads end
		page(page);
	}

	void page(int n) throws Exception {
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(n, false);
		AppHost.pump();
	}

	/** Taps and lets the app redraw (every settings change rebuilds the pages). */
	Intent tap(int v) throws Exception {
		a.findViewById(v).performClick();
		AppHost.pump();
		// This returns null when the click starts no activity, as the toggles do.
		return shadowOf(a).getNextStartedActivity();
	}

	AqiSettings stored() {
		// A new AqiSettings is read on each call, so a value checked right after a tap is the
		// saved one.
		return AqiSettings.create(app, id);
	}

	@Test
	public void togglesChangeSettingsAndScreens() throws Exception {
		JSONObject f = AppHost.feed("beijing");
		open(MainActivity.class, 4);
		// the app's own screen: no notification or transparency settings
		assertFalse(a.findViewById(R.id.notificationSettingLayout).isShown());
		assertFalse(a.findViewById(R.id.transparencySettingLayout).isShown());

		tap(R.id.setting_temp_metrics);
		assertFalse(stored().useCelcius());
		// The unit toggle switches to Fahrenheit, and the button shows the unit now in use.
		assertEquals(a.getString(R.string.display_unit_fahrenheit), text(R.id.setting_temp_metrics));
		tap(R.id.setting_wind_metrics);
		// Wind unit value 1 is the one the button labels km/h.
		assertEquals(1, stored().windUnit().val);
		assertTrue(text(R.id.setting_wind_metrics).endsWith("km/h"));
		tap(R.id.setting_pinyin);
		assertFalse(stored().usePinyin());
		page(1);
		String w = text(R.id.currentWeather);
		// This traces the Fahrenheit conversion with rounding: a ctemp of 20 must appear as 68
		// with °F, and °C must be absent.
		assertTrue(w, w.contains(Math.round(1.8 * f.getDouble("ctemp") + 32) + "") && w.contains("°F") && !w.contains("°C"));
		// The first cwind value times 3.6, truncated by the int cast, becomes km/h: 5.5 gives 19.
		assertTrue(w, w.contains((int) (f.getJSONArray("cwind").getDouble(0) * 3.6) + " km/h"));
		// With pinyin off, the title uses the city's native name.
		assertTrue(a.getTitle().toString().contains(f.getString("namena")));

		// page(1) left the settings page, so the pager returns to it before the next toggle.
		page(4);
		tap(R.id.act_toggleAutolocate);
		assertTrue(stored().useAutolocate());
		// Turning autolocate on shows the resolution-in-progress text and hides the explanation;
		// turning it off reverses both.
		assertEquals(a.getString(R.string.geoloc_resolution_ongoing), text(R.id.act_geolocinfo));
		assertFalse(a.findViewById(R.id.act_geolocexplain).isShown());
		tap(R.id.act_toggleAutolocate);
		assertFalse(stored().useAutolocate());
		assertFalse(a.findViewById(R.id.act_geolocinfo).isShown());
		assertTrue(a.findViewById(R.id.act_geolocexplain).isShown());
	}

	/** A widget's screen: its notification setting and threshold, and the widget's transparency. */
	@Test
	public void widgetNotificationAndTransparency() throws Exception {
		AppWidgetManager m = AppWidgetManager.getInstance(app);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		int aqi = AppHost.feed("beijing").getInt("aqi");
		// Thresholds are tried one above the AQI and then equal to it, so one iteration expects no
		// notification and the other expects one.
		for (int t : new int[] { aqi + 1, aqi }) { // a threshold above the AQI, then at it
			// Each iteration creates a fresh widget and reassigns id, so settings from the first
			// pass do not carry over.
			id = shadowOf(m).createWidget(CityAirWidget.class, R.layout.widget_large);
			AqiSettings.setCityKey(app, id, null); // configured on the default city
			open(ClickActivity.class, 4);
			assertFalse(a.findViewById(R.id.notificationThresholdLayout).isShown());
			tap(R.id.act_toggleNotification);
			assertTrue(stored().useNotification());
			assertTrue(a.findViewById(R.id.notificationThresholdLayout).isShown());
			((EditText) a.findViewById(R.id.notificationThresholdEditbox)).setText("" + t);
			assertEquals(t, stored().notificationThreshold());
			SeekBar sb = a.findViewById(R.id.transparencyBar);
			sb.setProgress(30);
			// setProgress alone does not reach the app's storage here, so the listener is called
			// with fromUser true.
			shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, 30, true); // as a drag does
			assertEquals(30, stored().transparency());
			tap(R.id.act_reload); // the widget is redrawn once the reload ends
			AppHost.await(() -> ((ColorDrawable) shadowOf(m).getViewFor(id).findViewById(R.id.widget_root)
					.getBackground()).getAlpha() == 30 * 255 / 100);
			// A notification is expected only when the threshold is at or below the feed's AQI.
			assertEquals(t <= aqi, shadowOf(nm).getNotification(id) != null);
		}
	}

	/** "Select city" starts the picker; its result makes the city and the Current page shows its feed. */
	@Test
	public void selectCityReloads() throws Exception {
		JSONObject f = AppHost.feed("shanghai");
		open(MainActivity.class, 4);
		Intent pick = tap(R.id.act_selectcity);
		assertEquals(CitySelectionActivity.class.getName(), pick.getComponent().getClassName());
		// This delivers the picker's result as if a city had been chosen, carrying the Shanghai
		// feed's id, names and key.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("cityID", f.getString("cityID"))
				.putExtra("cityNameEn", f.getString("nameen")).putExtra("cityNameNa", f.getString("namena"))
				.putExtra("cityKey", f.getJSONObject("ids").getString("key")));
		// The new city's feed loads asynchronously, so the test waits until its AQI is on the
		// Current page.
		AppHost.await(() -> text(R.id.currentAQIvalue).equals(f.getString("aqi")));
		assertEquals(f.getString("cityID"), stored().getCityID());
		assertEquals(f.getJSONObject("ids").getString("key"), stored().getCityKey());
		assertTrue(a.getTitle().toString().contains(f.getString("nameen")));
	}

	/** The links start the intents the page builds. */
	@Test
	public void linksStartIntents() throws Exception {
		String curl = AppHost.feed("beijing").getJSONObject("ids").getString("curl");
		open(MainActivity.class, 4);
		Intent i = tap(R.id.act_viewgraph);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The graph link is the feed's city URL followed by a query string.
		assertTrue(i.getDataString().startsWith(curl + "?"));
		// The map link is the same URL with /city/ replaced by /map/.
		assertTrue(tap(R.id.act_viewmap).getDataString().startsWith(curl.replace("/city/", "/map/")));
		for (int v : new int[] { R.id.act_contact, R.id.infoversion }) {
			i = tap(v);
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals("http", i.getData().getScheme());
		}
		i = tap(R.id.act_rate);
		// Rate opens the store's details page for this app's package.
		assertEquals("market://details?id=" + a.getPackageName(), i.getDataString());
		i = tap(R.id.act_shareapp);
		// Share starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
		Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("http"));
		assertEquals(InfoActivity.class.getName(), tap(R.id.act_about).getComponent().getClassName());
	}
}

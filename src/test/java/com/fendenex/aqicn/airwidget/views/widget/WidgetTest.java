/*
 * Robolectric tests of the home-screen widgets against the live feed server: placement and
 * configuration, drawing, periodic updates, taps and the AQI notification. place() creates a
 * widget, runs the configure activity and answers its city-picker request with a station. It then
 * waits until the widget shows that station's AQI and checks the box colour against a pixel of the
 * server's share image. The feed field keeps the last placed station's feed for later assertions.
 * Widget views are read from Robolectric's shadow AppWidgetManager, which holds the view drawn for
 * each widget id.
 */
package com.fendenex.aqicn.airwidget.views.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.AppHost;
import com.fendenex.aqicn.airwidget.Asia.*;
import com.fendenex.aqicn.airwidget.model.AqiSettings;

import java.net.URL;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Widgets placed, configured, updated and tapped, and the AQI notification, against the server. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	/**
	 * Base path of the per-station feed files; periodicUpdateIsCompact appends the compact v10
	 * feed's name.
	 */
	static final String SRV = "http://mapidroid.aqicn.org/aqicn/json/android/";
	Application app;
	AppWidgetManager awm;
	/**
	 * Reassigned by each place() call, so in a test that places two widgets it is the second
	 * widget's feed.
	 */
	JSONObject feed; // the feed of the last placed widget's station

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
		awm = AppWidgetManager.getInstance(app);
	}

	TextView view(int id, int res) {
		// The view drawn for the widget; findViewById gives null when that layout lacks the id, as
		// the small layout does for the title.
		return shadowOf(awm).getViewFor(id).findViewById(res);
	}

	/** Places a widget, runs its configuration with the station picked, waits for its AQI. */
	int place(Class<? extends AppWidgetProvider> p, int layout, String key) throws Exception {
		feed = AppHost.feed(key);
		int id = shadowOf(awm).createWidget(p, layout);
		Activity a = Robolectric.buildActivity(ConfigureActivityLarge.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		// The configure activity asks the city picker for a result as soon as it starts.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(CitySelectionActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("cityID", feed.getString("cityID"))
				.putExtra("cityNameEn", feed.getString("nameen")).putExtra("cityNameNa", feed.getString("namena"))
				.putExtra("cityKey", key));
		assertTrue(a.isFinishing());
		// Finishing with RESULT_OK is what tells the launcher that configuration succeeded.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		AppHost.await(() -> view(id, R.id.widget_aqi).getText().toString().equals(feed.getString("aqi")));
		// the AQI box is in the colour the server gives this AQI on its share image
		int rgb = ImageIO.read(new URL("http://www.service.example/wgt/" + key + ".png")).getRGB(0, 0);
		// getRGB returns ARGB, and OR-ing in the full alpha byte compares only the colour against
		// the opaque drawable.
		assertEquals(rgb | 0xff000000, ((ColorDrawable) view(id, R.id.widget_aqi).getBackground()).getColor());
		// Clearing the recorded starts ensures that later getNextStartedActivity calls see only
		// activities the test itself causes.
		shadowOf(app).clearNextStartedActivities();
		return id;
	}

	@Test
	public void largeWidgetShowsPickedCity() throws Exception {
		int id = place(CityAirWidget.class, R.layout.widget_large, "shanghai");
		assertTrue(view(id, R.id.widget_title).getText().toString().contains(feed.getString("nameen")));
		// The subinfo line shows the feed's ctemp followed by a space and °C, which is the default
		// unit.
		assertTrue(view(id, R.id.widget_subinfo).getText().toString().contains(feed.getString("ctemp") + " \u00b0C"));
	}

	@Test
	public void smallWidgetShowsPickedStation() throws Exception {
		// a station of a city with several: its key, not the city's, chooses the feed
		int id = place(CityAirWidgetSmall.class, R.layout.widget_small, "beijing/dongsi");
		assertTrue(view(id, R.id.widget_subinfo).getText().toString().contains(feed.getString("nameen")));
		// The small layout has no title view; the station's name goes into subinfo instead.
		assertNull(view(id, R.id.widget_title));
	}

	@Test
	public void periodicUpdateIsCompact() throws Exception {
		int id = place(CityAirWidget.class, R.layout.widget_large, "shanghai");
		AqiSettings s = AqiSettings.create(app, id);
		// The stored AQI is overwritten with 1. Since REFRESH then shows 1, REFRESH redraws from
		// stored data without fetching.
		s.getAQI().put("aqi", "1");
		s.save();
		CityAirWidget.sendRefreshEvent(app, id, CityAirWidget.REFRESH);
		AppHost.await(() -> view(id, R.id.widget_aqi).getText().toString().equals("1"));
		// The system's update broadcast for this widget id is the periodic path; it replaces the
		// stored 1 with the server's value.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(
				new ComponentName(app, CityAirWidget.class)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		// The compact feed gives the AQI under "a".
		String a = AppHost.get(SRV + "shanghai/v10.json").getString("a");
		AppHost.await(() -> view(id, R.id.widget_aqi).getText().toString().equals(a));
		// only the compact update (v10) leaves "xtime", the time of the last full feed
		assertTrue(AqiSettings.create(app, id).getAQI().has("xtime"));
	}

	@Test
	public void tapOpensClickActivityOnWidgetCity() throws Exception {
		int id = place(CityAirWidget.class, R.layout.widget_large, "shanghai");
		shadowOf(awm).getViewFor(id).performClick();
		AppHost.pump();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(ClickActivity.class.getName(), i.getComponent().getClassName());
		Activity c = Robolectric.buildActivity(ClickActivity.class, i).setup().get();
		assertTrue(c.getTitle().toString().contains(feed.getString("nameen")));
	}

	@Test
	public void notificationFollowsThreshold() throws Exception {
		int id = place(CityAirWidget.class, R.layout.widget_large, "beijing");
		// A second widget on the same station, so the two notifications can be told apart by
		// widget id.
		int other = place(CityAirWidget.class, R.layout.widget_large, "beijing");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(id)); // notifications off
		int v = feed.getInt("aqi");
		for (int w : new int[] { id, other }) {
			AqiSettings s = AqiSettings.create(app, w);
			s.setNotification(true);
			// The threshold equals the AQI, and a threshold at the value posts a notification.
			s.setNotificationThreshold(v); // at the threshold: posted
			CityAirWidget.sendRefreshEvent(app, w, CityAirWidget.RELOAD);
			// Each RELOAD fetches asynchronously, so the test waits for each widget's notification
			// in turn.
			AppHost.await(() -> shadowOf(nm).getNotification(w) != null);
		}
		Notification n = shadowOf(nm).getNotification(id);
		assertEquals(R.drawable.aqicn_red, n.getSmallIcon().getResId()); // Beijing's 157: band 150-199
		// Sending the content intent must open ClickActivity for the widget that owns the
		// notification.
		n.contentIntent.send();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(ClickActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(id, i.getIntExtra("cityID", -1)); // the first widget's, after the other's was posted
		// A threshold one above the AQI means the next reload must cancel this widget's
		// notification.
		AqiSettings.create(app, id).setNotificationThreshold(v + 1); // below: cancelled
		CityAirWidget.sendRefreshEvent(app, id, CityAirWidget.RELOAD);
		AppHost.await(() -> shadowOf(nm).getNotification(id) == null);
	}
}

package com.fendenex.aqicn.airwidget.views;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.Menu;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.AppHost;
import com.fendenex.aqicn.airwidget.Asia.MainActivity;
import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.services.UpdateService;
import com.fendenex.aqicn.airwidget.views.subviews.ViewPager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppViewActivityTest {
	/** The action bar menu: Settings moves the pager; Refresh reloads and returns to the Current page. */
	@Test
	public void menuSettingsAndRefresh() throws Exception {
		AppHost.setUp();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.await(() -> a.findViewById(R.id.currentAQIvalue) != null
				&& ((TextView) a.findViewById(R.id.currentAQIvalue)).getText().length() > 0);
		AppHost.settle(1000); // the start's reloads end
		ViewPager p = a.findViewById(R.id.pager);
		Menu menu = new RoboMenu(a); // the app's menu, as the action bar makes it
		assertTrue(a.onCreateOptionsMenu(menu));
		a.onOptionsItemSelected(menu.findItem(R.id.action_settings));
		AppHost.pump();
		assertEquals(a.getString(R.string.tab_settings), p.getAdapter().getPageTitle(p.getCurrentItem()));
		assertNotNull(a.findViewById(R.id.act_selectcity));
		// a city whose feed has no forecast has no Forecast page: Settings is one page earlier
		new AppModel(a, MainActivity.widgetID).selectCity("Chengdu", "Chengdu", "", null);
		assertEquals("Chengdu", new AppModel(a, MainActivity.widgetID).settings().getCityID()); // a later model too
		AppHost.await(() -> !AqiSettings.create(a, MainActivity.widgetID).hasWeatherForecast()
				&& AqiSettings.create(a, MainActivity.widgetID).hasDataAvailable());
		AppHost.settle(500);
		a.onOptionsItemSelected(menu.findItem(R.id.action_settings));
		AppHost.pump();
		assertEquals(a.getString(R.string.tab_settings), p.getAdapter().getPageTitle(p.getCurrentItem()));

		long u = AqiSettings.create(a, MainActivity.widgetID).getUpdateTime();
		a.onOptionsItemSelected(menu.findItem(R.id.action_refresh));
		AppHost.await(() -> AqiSettings.create(a, MainActivity.widgetID).getUpdateTime() > u);
		AppHost.pump();
		assertEquals(a.getString(R.string.tab_current), p.getAdapter().getPageTitle(p.getCurrentItem()));
	}

	private static String empty(MainActivity a) {
		return ((TextView) a.findViewById(R.id.emptyscreentext)).getText().toString();
	}

	/** A failed first load: the Current page says there is no data; an update that loaded fine is shown as such. */
	@Test
	public void afterFailedFirstLoad() throws Exception {
		AppHost.setUp();
		StubServer.stop();
		MainActivity a;
		try {
			a = Robolectric.buildActivity(MainActivity.class).setup().get();
			String noData = Html.fromHtml(a.getString(R.string.no_data)).toString();
			AppHost.await(() -> empty(a).equals(noData));
		} finally {
			StubServer.start();
		}
		a.sendBroadcast(new Intent(UpdateService.AQIUPDATED).putExtra("widgetID", MainActivity.widgetID).putExtra("loadedOk", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Html.fromHtml(a.getString(R.string.loading_data)).toString(), empty(a));
	}

	/** Offline, with a stored feed that lists no nearest stations: the Map page, without markers, is dragged. */
	@Test
	public void mapWithoutMarkersDragged() throws Exception {
		AppHost.setUp();
		JSONObject feed = AppHost.feed("beijing");
		feed.remove("nearest");
		AqiSettings.setCityKey(RuntimeEnvironment.getApplication(), MainActivity.widgetID, "beijing"); // stored settings
		AqiSettings.create(RuntimeEnvironment.getApplication(), MainActivity.widgetID).setAQI(feed);
		StubServer.stop();
		try {
			MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
			ViewPager p = a.findViewById(R.id.pager);
			p.setCurrentItem(0);
			((MapView) a.findViewById(R.id.mapview)).scrollBy(200, 0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the map's delayed listener
		} finally {
			StubServer.start();
		}
	}
}

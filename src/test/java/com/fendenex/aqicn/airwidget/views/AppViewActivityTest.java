package com.fendenex.aqicn.airwidget.views;

import static org.junit.Assert.*;

import android.view.Menu;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.AppHost;
import com.fendenex.aqicn.airwidget.Asia.MainActivity;
import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.views.subviews.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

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
}

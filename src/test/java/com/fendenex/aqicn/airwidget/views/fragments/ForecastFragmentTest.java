/*
 * Checks the Forecast page by comparing what its ListView renders with a list computed on its own
 * from the stub feed's forecast: weekday headers, "HH:mm temperature+A" rows and a footer. It then
 * flips the unit on the Settings page, compares again in Fahrenheit and taps the footer for a
 * browser intent. a and pager are set in the test before list() or shown() run.
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.AppHost;
import com.fendenex.aqicn.airwidget.Asia.MainActivity;
import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.common.Decoder;
import com.fendenex.aqicn.airwidget.common.Pair;
import com.fendenex.aqicn.airwidget.views.subviews.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Forecast page (pager page 2) for the default city, whose feed has a forecast with AQI. */
@RunWith(RobolectricTestRunner.class)
public class ForecastFragmentTest {
	private MainActivity a;
	private ViewPager pager;

	/**
	 * Finds the pager child holding forecast_title, since another page also has a citylist;
	 * returns null before the page is built, and shown() then gives an empty list so await keeps
	 * polling.
	 */
	private ListView list() {
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.forecast_title) != null)
				return pager.getChildAt(i).findViewById(R.id.citylist);
		return null;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The list as shown: weekday of each header, "time temperature" of each row (+A: AQI square), the footer. */
	private List<String> shown() {
		List<String> l = new ArrayList<String>();
		ListView lv = list();
		for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			// A fresh view per position; wf_time marks a row, icon marks the footer, anything else
			// is a header whose first word is the weekday.
			View v = lv.getAdapter().getView(i, null, lv);
			l.add(v.findViewById(R.id.wf_time) != null ? text(v, R.id.wf_time) + " " + text(v, R.id.wf_temp)
					+ (v.findViewById(R.id.wfaqi) != null ? "+A" : "") : v.findViewById(R.id.icon) != null
					? "footer" : text(v, android.R.id.text1).split(" ")[0]);
		}
		return l;
	}

	/** The same list computed from the feed's forecast: a row per 3 hours from start. */
	private static List<String> expected(JSONObject f, boolean celsius) throws Exception {
		Map<Integer, Double> temp = new HashMap<Integer, Double>();
		for (Pair<Integer, Double> p : Decoder.decode(f.getString("temp"))) temp.put(p.getLeft(), p.getRight());
		List<String> l = new ArrayList<String>();
		Calendar c = Calendar.getInstance();
		int day = -1;
		for (Pair<Integer, Double> p : Decoder.decode(f.getString("ws"))) {
			// Only hours divisible by 3 start a row; the hours come from the "ws" series.
			if (p.getLeft() % 3 != 0) continue;
			c.setTimeInMillis((f.getLong("start") + p.getLeft() * 3600L) * 1000);
			// A header is added whenever the day changes, including before the first row.
			if (c.get(Calendar.DAY_OF_YEAR) != day) l.add(String.format("%tA", c));
			day = c.get(Calendar.DAY_OF_YEAR);
			// Every row hour must have a temperature in the feed, or unboxing null throws.
			float t = temp.get(p.getLeft()).floatValue();
			// Fahrenheit example: 10 °C gives 1.8·10+32 = 50 °F; every row ends with +A because
			// this feed's forecast has AQI.
			l.add(String.format("%tR ", c) + (celsius ? Math.round(t) + "°C" : Math.round((float) (1.8 * t + 32)) + "°F") + "+A");
		}
		l.add("footer");
		return l;
	}

	@Test
	public void forecastPage() throws Exception {
		AppHost.setUp();
		JSONObject f = AppHost.feed("beijing").getJSONObject("forecast");
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		pager = a.findViewById(R.id.pager);
		AppHost.await(() -> pager.getAdapter().getCount() == 6); // the Forecast tab joins
		pager.setCurrentItem(2);
		// Polls until the rendered list equals the computed one.
		AppHost.await(() -> expected(f, true).equals(shown()));
		assertEquals(a.getString(R.string.aqi_forecast), text(pager, R.id.forecast_title));
		// The unit toggle on the Settings page turns the temperatures to Fahrenheit.
		pager.setCurrentItem(4);
		AppHost.pump();
		a.findViewById(R.id.setting_temp_metrics).performClick();
		pager.setCurrentItem(2);
		AppHost.await(() -> expected(f, false).equals(shown()));
		// The footer opens the forecast page in the browser.
		ListView lv = list();
		// The adapter's last item is the footer.
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The intent must start with the first URL in the forecast's "u" array.
		assertTrue(i.getDataString(), i.getDataString().startsWith(f.getJSONArray("u").getString(0)));
	}
}

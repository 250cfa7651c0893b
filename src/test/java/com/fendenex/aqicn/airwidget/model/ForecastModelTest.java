/*
 * Tests ForecastModel.decode on a hand-built forecast and on the stub server's Tokyo feed, and
 * renders rows through ForecastAdapter. setUp stores default settings for widget 0 and builds the
 * AppModel that decode and the adapter read. Entries interleave day headers (type 1) and
 * three-hour rows (type 0).
 */
package com.fendenex.aqicn.airwidget.model;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.AppHost;
import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.common.Decoder;
import com.fendenex.aqicn.airwidget.common.Pair;
import com.fendenex.aqicn.airwidget.model.ForecastModel.ForecastListItem;
import com.fendenex.aqicn.airwidget.model.ForecastModel.ForecastRecord;
import com.fendenex.aqicn.airwidget.views.adapters.ForecastAdapter;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules of the forecast decoding: rows of three hours, day headers, winds, temperatures, AQI. */
@RunWith(RobolectricTestRunner.class)
public class ForecastModelTest {
	private AppModel model;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Settings are stored before AppModel reads them, so temperatures come out in Celsius.
		AqiSettings.setCityKey(a, 0, null); // stored default settings (Celsius)
		model = new AppModel(a, 0);
	}

	@Test
	public void decodesRows() throws Exception {
		// Start Wednesday 21:00 local. Hours 0..6: speeds 2 3 1 4 4 4 1, gusts 5 6 2 9 7 8 1,
		// directions at 0/3/6, temperature at 0 and 6 only, AQI 50 60 70 at hours 0..2.
		Calendar c = Calendar.getInstance();
		// clear() drops the current time's fields, so start is exactly 21:00:00.000 local.
		c.clear();
		c.set(2014, Calendar.MARCH, 5, 21, 0);
		long start = c.getTimeInMillis();
		JSONObject f = new JSONObject().put("start", start / 1000).put("ws", "#1,cbBdaaC").put("wg", "#1,fbDhBbG")
				.put("wd", "#1,!90#3!90#3!90").put("temp", "#1,k#6e").put("aqi", "#1,!50kk");
		ForecastModel m = ForecastModel.decode(f, model);
		ArrayList<ForecastListItem> e = m.entries();
		// Hours 0..6 give rows at 0, 3 and 6; the Thursday header goes before hour 3 (00:00), so
		// the order is header, row, header, row, row.
		assertEquals(5, e.size());
		int[] types = { 1, 0, 1, 0, 0 };
		for (int i = 0; i < 5; i++) assertEquals(types[i], e.get(i).getType());
		// Headers: Wednesday, then Thursday before its first row (00:00).
		for (int i = 0; i < 2; i++) {
			c.setTime(e.get(2 * i).date);
			assertEquals(5 + i, c.get(Calendar.DAY_OF_MONTH));
		}
		ForecastRecord r0 = e.get(1).record, r1 = e.get(3).record, r2 = e.get(4).record;
		assertEquals(start, r0.utime());
		assertEquals(start + 3 * 3600000L, r1.utime());
		assertEquals(start + 6 * 3600000L, r2.utime());
		// Each row keeps the speeds (aws) and gusts (awg) of its own hours; the last row has only
		// hour 6.
		assertEquals("[2.0, 3.0, 1.0] [5.0, 6.0, 2.0] [4.0, 4.0, 4.0] [1.0]", r0.aws + " " + r0.awg + " " + r1.aws + " " + r2.aws);
		// ws is the row's first speed (2, not the maximum 3); wg is the row's largest gust:
		// max(5,6,2)=6, and max(9,7,8)=9 for the next row.
		assertEquals(2, r0.ws(), 1e-6);
		assertEquals(6, r0.wg(), 1e-6);
		assertEquals(9, r1.wg(), 1e-6);
		assertEquals(180, r1.wd(), 1e-6);
		// mw is the largest gust of the whole forecast, 9, the same for every row.
		for (ForecastRecord r : new ForecastRecord[] { r0, r1, r2 }) assertEquals(9, r.mw(), 1e-6);
		// A row whose first hour has no temperature shows none (-273).
		assertEquals("10.0 -273.0 14.0", r0.t() + " " + r1.t() + " " + r2.t());
		assertTrue(m.hasAQI());
		// AQI exists only for hours 0..2, so only the first row has it; 50 and 70 are its first
		// and third hour's values.
		assertTrue(r0.hasAQI);
		assertFalse(r1.hasAQI);
		assertEquals(50, r0.getAqi1());
		assertEquals(70, r0.getAqi2());
		// A row view reused for a record without temperature shows none.
		ForecastAdapter ad = new ForecastAdapter(model.activity(), android.R.layout.simple_list_item_2, m, true);
		ad.setDefaultLayout(R.layout.list_aqiwindforecastitem);
		View v = ad.getView(1, null, null);
		assertEquals("", ((TextView) ad.getView(3, v, null).findViewById(R.id.wf_temp)).getText().toString());
		// Light winds: the bar scale stays at 1.
		f = new JSONObject().put("start", start / 1000).put("ws", "#10,a").put("wg", "#10,e");
		// Entry 1 is the first row after the day header.
		assertEquals(1, ForecastModel.decode(f, model).entries().get(1).record.mw(), 1e-6);
	}

	@Test
	public void windOnlyFeed() throws Exception {
		// The server's Tokyo forecast: winds only, 48 hours.
		JSONObject f = AppHost.feed("tokyo").getJSONObject("forecast");
		// Starts at 1 like the model's floor, so the expected mw is max(1, largest gust in "wg").
		double gust = 1;
		for (Pair<Integer, Double> p : Decoder.decode(f.getString("wg"))) gust = Math.max(gust, p.getRight());
		ForecastModel m = ForecastModel.decode(f, model);
		assertFalse(m.hasAQI());
		int rows = 0;
		for (ForecastListItem i : m.entries())
			if (i.getType() == 0) {
				rows++;
				// This feed has no temperatures, so every row holds -273.
				assertEquals(-273, i.record.t, 0);
				assertEquals(gust, i.record.mw(), 1e-3);
				// Row n starts 3·(n−1) hours after "start", in milliseconds.
				assertEquals(f.getLong("start") * 1000 + (rows - 1) * 3 * 3600000L, i.record.utime());
			}
		// 48 hours at three per row give 16 rows.
		assertEquals(16, rows);
	}
}

package com.fendenex.aqicn.airwidget.model;

import static org.junit.Assert.*;

import com.fendenex.aqicn.airwidget.AppHost;
import com.fendenex.aqicn.airwidget.common.Pair;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the history graphs' model: series decoding, hour labels and day names. */
@RunWith(RobolectricTestRunner.class)
public class GraphModelTest {
	static JSONObject pol(String data) throws Exception {
		return new JSONObject().put("pol", "pm25").put("data", data);
	}

	static String str(GraphModel g) {
		StringBuilder b = new StringBuilder();
		for (Pair<Integer, Double> p : g.data()) b.append(p.getLeft()).append('=').append(p.getRight()).append(' ');
		return b.toString();
	}

	@Test
	public void decodesSeries() throws Exception {
		AppHost.setUp();
		// The server's series: 48 hourly values back from "time", hour 0 the station's base value.
		JSONObject aqi = AppHost.feed("beijing"), base = null;
		JSONArray st = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"),
				"stations.json")), "UTF-8")).getJSONArray("stations");
		for (int i = 0; i < st.length(); i++)
			if (st.getJSONObject(i).getString("key").equals("beijing")) base = st.getJSONObject(i).getJSONObject("base");
		JSONArray l = GraphModel.getPollutants(aqi);
		assertEquals(base.length(), l.length());
		for (int i = 0; i < l.length(); i++) {
			GraphModel g = GraphModel.get(aqi, l.getJSONObject(i));
			assertEquals(48, g.data().size());
			assertEquals(47, (int) g.data().get(47).getLeft());
			assertEquals(48, g.duration());
			assertEquals(base.getDouble(g.polID()), g.data().get(0).getRight(), 0.05);
		}
		// Scale, letters (a = +0, A = -1), !n / $n and a "#n" gap, on a running total.
		JSONObject t = new JSONObject().put("time", 1400000000L);
		assertEquals("0=0.1 1=0.3 4=-0.1 5=2.9 6=2.4 ", str(GraphModel.get(t, pol("#10,bc#3D!30$5"))));
		// No usable history: no graph.
		assertNull(GraphModel.get(t, new JSONObject().put("pol", "pm25")));
		assertNull(GraphModel.get(t, pol("")));
		assertNull(GraphModel.get(t, pol("#1,ab?c")));
		assertNull(GraphModel.get(new JSONObject(), pol("#1,ab")));
	}

	static String day(int d) {
		Calendar c = Calendar.getInstance();
		c.set(2014, Calendar.MARCH, d);
		return String.format("%ta", c);
	}

	@Test
	public void hoursAndDays() throws Exception {
		// Feed time Wednesday 5 March 2014, 23:00 local; 30 hourly values.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2014, Calendar.MARCH, 5, 23, 0);
		long time = c.getTimeInMillis() / 1000;
		JSONObject p = pol("#1,bbbbbbbbbbbbbbbbbbbbbbbbbbbbbb"), aqi = new JSONObject().put("time", time);
		// Labels run one hour ahead: the 23:00 value carries label 0, the start of Thursday.
		GraphModel g = GraphModel.get(aqi, p);
		assertEquals(0, g.hStart());
		assertEquals(0, g.hOffset());
		assertEquals(30, g.duration());
		assertEquals(day(6), g.getDay(0));
		assertEquals(day(5), g.getDay(1));
		assertEquals(day(5), g.getDay(24));
		assertEquals(day(4), g.getDay(25));
		// After compact updates the series belong to xtime, 2 h 20 min earlier: 2 whole hours.
		g = GraphModel.get(aqi.put("xtime", time - 8400), p);
		assertEquals(2, g.hOffset());
		assertEquals(32, g.duration());
		assertEquals(day(5), g.getDay(0));
		assertEquals(day(5), g.getDay(22));
		assertEquals(day(4), g.getDay(23));
		// An xtime after time gives no offset; 13:20 is labelled 14.
		assertEquals(0, GraphModel.get(aqi.put("xtime", time + 7200), p).hOffset());
		assertEquals(14, GraphModel.get(new JSONObject().put("time", time - 9 * 3600 - 2400), p).hStart());
	}
}

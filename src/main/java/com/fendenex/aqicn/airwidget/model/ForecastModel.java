package com.fendenex.aqicn.airwidget.model;

import com.fendenex.aqicn.airwidget.common.Decoder;
import com.fendenex.aqicn.airwidget.common.Pair;
import com.fendenex.aqicn.airwidget.common.i18n;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * The rows of the Forecast page, decoded from the feed's "forecast": "start" (unix seconds) and
 * series in Decoder's format keyed by hours from start: "ws" and "wg" (wind speed and gust, m/s),
 * "wd" (degrees), optional "temp" (Celsius) and "aqi". Each row covers three hours; a day header
 * precedes the first row of each day.
 */
public class ForecastModel {
	public interface ClickCallback {
		void onClick();
	}

	public static class ForecastListItem {
		public Date date;
		public String url;
		public ForecastRecord record;
		public ClickCallback callback;
		private final int mType;

		ForecastListItem(int type) {
			mType = type;
		}

		/**
		 * 0 a forecast row, 1 a day header, 2 the footer.
		 */
		public int getType() { return mType; }
	}

	/**
	 * One row. t is in the unit the settings choose, -273 when there is none.
	 */
	public class ForecastRecord {
		public AppModel model;
		public boolean hasAQI = false;
		public float t = -273;
		public ArrayList<Float> aws = new ArrayList<Float>();
		public ArrayList<Float> awg = new ArrayList<Float>();
		private long mTime;
		private float mDirection;
		private int mAqi1 = -1, mAqi2 = -1;

		/** Milliseconds. */
		public long utime() { return mTime; }

		/** Mean speed of the row's steps. */
		public float ws() {
			float s = 0;
			for (Float v : aws) s += v;
			return s / aws.size();
		}

		/** Largest gust of the row's steps. */
		public float wg() {
			float g = 0;
			for (Float v : awg) g = Math.max(g, v);
			return g;
		}

		public float wd() { return mDirection; }

		public float t() { return t; }

		/** Largest gust of the whole forecast, at least 1. */
		public float mw() { return mMaxWind; }

		/** AQI at the row's first step with one, and at its last. */
		public int getAqi1() { return mAqi1; }

		public int getAqi2() { return mAqi2; }
	}

	private final ArrayList<ForecastListItem> mEntries = new ArrayList<ForecastListItem>();
	private float mMaxWind = 1;
	private boolean mHasAQI = false;

	public ArrayList<ForecastListItem> entries() { return mEntries; }

	public boolean hasAQI() { return mHasAQI; }

	public static ForecastModel decode(JSONObject forecast, AppModel model) {
		ForecastModel m = new ForecastModel();
		long start = forecast.optLong("start");
		boolean celsius = model.settings().useCelcius();
		TreeMap<Integer, Double> ws = series(forecast, "ws"), wg = series(forecast, "wg"), wd = series(forecast, "wd"),
				temp = series(forecast, "temp"), aqi = series(forecast, "aqi");

		ForecastRecord r = null;
		Calendar day = Calendar.getInstance();
		int row = -1, lastDay = -1;
		for (Integer h : ws.keySet()) {
			if (h / 3 != row) {
				row = h / 3;
				r = m.new ForecastRecord();
				r.model = model;
				r.mTime = (start + h * 3600L) * 1000;
				r.mDirection = wd.containsKey(h) ? wd.get(h).floatValue() : 0;
				if (temp.containsKey(h)) {
					r.t = temp.get(h).floatValue();
					if (!celsius) r.t = i18n.convertToFahrenheit(r.t);
				}
				day.setTimeInMillis(r.mTime);
				if (day.get(Calendar.DAY_OF_YEAR) != lastDay) {
					lastDay = day.get(Calendar.DAY_OF_YEAR);
					ForecastListItem header = new ForecastListItem(1);
					header.date = day.getTime();
					m.mEntries.add(header);
				}
				ForecastListItem item = new ForecastListItem(0);
				item.record = r;
				m.mEntries.add(item);
			}
			float gust = wg.containsKey(h) ? wg.get(h).floatValue() : ws.get(h).floatValue();
			r.aws.add(ws.get(h).floatValue());
			r.awg.add(gust);
			m.mMaxWind = Math.max(m.mMaxWind, gust);
			if (aqi.containsKey(h)) {
				r.mAqi2 = aqi.get(h).intValue();
				if (!r.hasAQI) r.mAqi1 = r.mAqi2;
				r.hasAQI = m.mHasAQI = true;
			}
		}
		return m;
	}

	/**
	 * Adds the footer row that opens the forecast page.
	 */
	public void setup(String url, ClickCallback cb) {
		ForecastListItem footer = new ForecastListItem(2);
		footer.url = url;
		footer.callback = cb;
		mEntries.add(footer);
	}

	private static TreeMap<Integer, Double> series(JSONObject forecast, String key) {
		TreeMap<Integer, Double> m = new TreeMap<Integer, Double>();
		ArrayList<Pair<Integer, Double>> l = Decoder.decode(forecast.optString(key, null));
		if (l != null)
			for (Pair<Integer, Double> p : l) m.put(p.getLeft(), p.getRight());
		return m;
	}
}

package com.fendenex.aqicn.airwidget.model;

import com.fendenex.aqicn.airwidget.common.Decoder;
import com.fendenex.aqicn.airwidget.common.Pair;
import com.fendenex.aqicn.airwidget.views.subviews.GraphViewController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The history of one pollutant for its graph. The feed's "historic" is a list of
 * {"pol": id, "data": series}, the series in Decoder's format: hours back from the feed's "time",
 * and value.
 */
public class GraphModel {
	private final String mPolID;
	private final ArrayList<Pair<Integer, Double>> mData;
	private final long mTime;
	private final int mHourOffset;
	private GraphViewController mScroller;

	/**
	 * The feed's list of pollutant series, null when the feed has none.
	 */
	public static JSONArray getPollutants(JSONObject aqi) {
		return aqi.optJSONArray("historic");
	}

	/**
	 * Returns null when the entry has no id or no decodable, non-empty series. After compact
	 * updates, "xtime" keeps the time of the full record the series belong to: the whole hours
	 * between it and "time" become hOffset (at least 0).
	 */
	public static GraphModel get(JSONObject aqi, JSONObject pollutant) {
		try {
			ArrayList<Pair<Integer, Double>> data = Decoder.decode(pollutant.getString("data"));
			if (data == null || data.isEmpty()) return null;

			long time = aqi.getLong("time");
			long offset = aqi.has("xtime") ? Math.max(0, (time - aqi.getLong("xtime")) / 3600) : 0;
			return new GraphModel(pollutant.getString("pol"), data, time, (int) offset);
		} catch (Exception e) {
			return null;
		}
	}

	private GraphModel(String polID, ArrayList<Pair<Integer, Double>> data, long time, int hourOffset) {
		mPolID = polID;
		mData = data;
		mTime = time;
		mHourOffset = hourOffset;
	}

	public String polID() { return mPolID; }

	public ArrayList<Pair<Integer, Double>> data() { return mData; }

	public int hOffset() { return mHourOffset; }

	/**
	 * Hour of day of the feed time, one hour ahead, in the device time zone: 13:20 gives 14.
	 */
	public int hStart() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis((mTime + 3600) * 1000);
		return cal.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Hours from the feed time back to the oldest value, hOffset included.
	 */
	public int duration() {
		return mData.get(mData.size() - 1).getLeft() + 1 + mHourOffset;
	}

	/**
	 * Short weekday name of the day a series hour (before hOffset) falls on, on the same clock
	 * as hStart.
	 */
	public String getDay(int hour) {
		return new SimpleDateFormat("EEE").format(new Date((mTime + 3600 - (hour + mHourOffset) * 3600L) * 1000));
	}

	public void setScroller(GraphViewController scroller) { mScroller = scroller; }

	public float getScrollOffset() {
		return mScroller == null ? 0 : mScroller.getScrollOffset();
	}
}

package com.fendenex.aqicn.airwidget.views.subviews;

import com.fendenex.aqicn.airwidget.graphics.AirQualityGraph;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

/**
 * Model for a pollutant graph
 *
 */
public class GraphModel {

	private Map<Integer, Integer> _data;
	private int _hoffset;
	private int _hstart;
	private String _polID;

	/**
	 * Factory method to generate a new graph model 
	 * given an AQI JSON object as well as the polID to use
	 * 
	 * @param aqi The JSON object to use
	 * @param polID The PolID to extract
	 * 
	 * @return The graph model if any
	 */
	public static GraphModel get(JSONObject aqi, String polID) {
		// Returns null when the pollutant has no history or when any JSON read fails.
		GraphModel model = null;

		try {
			JSONObject historic = aqi.getJSONObject("historic");

			if (historic.has(polID)) {
				long hourOffset = 0;

				long utime = aqi.getLong("time");

				if (aqi.has("xtime")) {
					long outime = aqi.getLong("xtime");

					// Whole hours between time and xtime, clamped at 0. For example, a time 7200 s
					// after xtime gives 2.
					hourOffset = (utime - outime)/3600;
					if (hourOffset < 0) hourOffset = 0;
				}

				// Seconds become milliseconds, one hour ahead, read as an hour of day in the
				// device time zone. For example, 13:20 local gives 14. This matches the
				// computation in GraphView.genPollutantsGraph.
				Date date = new Date((utime + 3600) * 1000);
				int uhour = date.getHours();

				model = new GraphModel(polID, 
						AirQualityGraph.getValues(historic, polID), 
						uhour, 
						(int)hourOffset);
			}
		} catch (Exception e) { }

		return model;
	}

	/**
	 * Instanciate a graph model
	 * @param polID The pollutant in question
	 * @param data The historical data map
	 * @param hstart The starting hour
	 * @param hoffset The temporal offset to use from start
	 */
	public GraphModel(String polID, Map<Integer, Integer> data, int hstart, int hoffset) {
		_data = data;
		_hoffset = hoffset;
		_hstart = hstart;
		_polID = polID;
	}

	/**
	 * Get the current data map
	 * @return The data map
	 */
	public Map<Integer, Integer> data() {
		return _data;
	}

	/**
	 * Get the current Pollutant ID
	 * @return The pollutant ID
	 */
	public String polID() {
		return _polID;
	}

	/**
	 * Temporal offset (hour)
	 */
	public int hOffset() {
		return _hoffset;
	}

	/**
	 * Temporal start (hour)
	 */
	public int hStart() {
		return _hstart;
	}
}

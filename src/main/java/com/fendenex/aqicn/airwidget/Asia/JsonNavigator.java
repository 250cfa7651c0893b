package com.fendenex.aqicn.airwidget.Asia;

import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.CityRecord;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JsonNavigator turns the station lists the servers send ({"key", "u", "nlo", "nna", "pol", "v",
 * "t", "g"} entries) into rows of the city picker.
 */
public class JsonNavigator
{
	/**
	 * One station row per entry, in the order of the list, with its aqi and time. An entry without
	 * "nlo" is skipped; a missing "nna" or "pol" gives "".
	 */
	static ArrayList<CityRecord> createStations(JSONArray stations)
	{
		ArrayList<CityRecord> list = new ArrayList<CityRecord>();
		for (int i = 0; i < stations.length(); ++i)
		{
			try
			{
				JSONObject obj = stations.getJSONObject(i);
				CityRecord cr = CityRecord.createStation(obj, obj.getString("nlo"), obj.optString("nna"), obj.optString("pol"));
				cr.update(obj);
				list.add(cr);
			}
			catch (Exception e)
			{
				XLog.nope();
			}
		}
		return list;
	}

	/**
	 * The nearest cities from a list of stations sorted nearest first: each city ("u") keeps only
	 * its first, so nearest, station. A station without a city id is kept as it is.
	 */
	public static ArrayList<CityRecord> createNearestCities(JSONArray stations)
	{
		ArrayList<CityRecord> cities = new ArrayList<CityRecord>();
		HashSet<String> seen = new HashSet<String>();
		for (CityRecord station : createStations(stations))
		{
			String u = station.json().optString("u");
			if (u.length() == 0 || seen.add(u))
				cities.add(station);
		}
		return cities;
	}
}

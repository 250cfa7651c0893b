package com.fendenex.aqicn.airwidget.Asia;

import android.app.Activity;
import android.util.Pair;

import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.CityRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ListNavigator keeps the lists the city picker walks through. The root list is the predefined
 * tree of res/raw/cities.json: an array of groups {"n": "english/native", "l": [...]} and cities
 * {"n": "english/native", "u": city id}, a group opening its "l" as a sub-list. The root starts
 * with the autolocate row; once the nearest cities are known they take its place. While the search
 * field holds text, the search rows (loading, stations found, or an info row) replace the root.
 *
 * Positions and ids given to getListEntryType, selectEntry and getEntry are those of the rows the
 * last top() returned, so the rows shown.
 */
public class ListNavigator
{
	private Activity				mActivity;
	private JSONArray				mCities;
	private ArrayList<CityRecord>	mPath = new ArrayList<CityRecord>();
	private CityRecord				mAutolocate;
	private ArrayList<CityRecord>	mNearest = null;
	private ArrayList<CityRecord>	mSearch = null;
	private ArrayList<CityRecord>	mRows = new ArrayList<CityRecord>();

	public ListNavigator(Activity activity)
	{
		mActivity = activity;
		mCities = CityList.getJSON(activity);
		mAutolocate = CityRecord.createAutolocate(activity.getString(R.string.citylist_autolocate),
				activity.getString(R.string.citylist_autolocate_info));
	}

	/**
	 * The rows of the current list. With the nearest cities known, the root shows them first, then
	 * a separator and the predefined list.
	 */
	public ArrayList<CityRecord> top()
	{
		ArrayList<CityRecord> rows = new ArrayList<CityRecord>();
		if (mSearch != null)
			rows.addAll(mSearch);
		else if (mPath.isEmpty())
		{
			if (mNearest != null)
			{
				rows.addAll(mNearest);
				rows.add(CityRecord.createSeparator(mActivity.getString(R.string.citylist_all), ""));
			}
			else
				rows.add(mAutolocate);
			rows.addAll(cities(mCities));
		}
		else
			rows.addAll(cities(mPath.get(mPath.size() - 1).json().optJSONArray("l")));
		mRows = rows;
		return rows;
	}

	/**
	 * City rows for the entries of a list of the predefined tree; groups are city rows too.
	 */
	private ArrayList<CityRecord> cities(JSONArray list)
	{
		ArrayList<CityRecord> rows = new ArrayList<CityRecord>();
		for (int i = 0; list != null && i < list.length(); ++i)
		{
			try
			{
				JSONObject obj = list.getJSONObject(i);
				String n[] = obj.getString("n").split("/");
				rows.add(CityRecord.createCity(obj, n[0], n.length > 1 ? n[1] : ""));
			}
			catch (Exception e)
			{
				XLog.nope();
			}
		}
		return rows;
	}

	/**
	 * The titles of the groups walked into, joined by " > ". At the root the name of the root list,
	 * while searching the search title.
	 */
	public String path()
	{
		if (mSearch != null)
			return mActivity.getString(R.string.citysearch_title);
		if (mPath.isEmpty())
			return mActivity.getString(mNearest != null ? R.string.citylist_autolocate : R.string.citylist_all);

		String path = "";
		for (CityRecord group : mPath)
		{
			Pair<String, String> names = CityNames.get(mActivity, group.en());
			if (path.length() != 0)
				path += " > ";
			if (names != null)
				path += names.first;
			else
				path += Util.useEnglish() || group.cn().length() == 0 ? group.en() : group.cn();
		}
		return path;
	}

	/**
	 * The search field shows on the root list only.
	 */
	public boolean hasSearch()
	{
		return mPath.isEmpty();
	}

	/**
	 * Goes back to the list above; false at the root.
	 */
	public boolean backstep()
	{
		if (mPath.isEmpty())
			return false;
		mPath.remove(mPath.size() - 1);
		return true;
	}

	/**
	 * True while the root list shown starts with the nearest cities.
	 */
	public boolean istNearestStationList()
	{
		return mSearch == null && mPath.isEmpty() && mNearest != null;
	}

	public CityRecord.entryType getListEntryType(int position)
	{
		return mRows.get(position).getType();
	}

	/**
	 * Opens the sub-list of a group. True when the picker stays open: the row opened a sub-list or
	 * is no city or station (separator, info, loading); false for a city or station to pick.
	 */
	public boolean selectEntry(int position)
	{
		CityRecord row = mRows.get(position);
		if (row.json() != null && row.json().has("l"))
		{
			mPath.add(row);
			return true;
		}
		return row.getType() != CityRecord.entryType.tCity && row.getType() != CityRecord.entryType.tStation;
	}

	/**
	 * The field of the row's JSON object as a string, null when the row has no object or the
	 * object no such field.
	 */
	public String getEntry(long id, String field)
	{
		JSONObject obj = mRows.get((int) id).json();
		if (obj == null || !obj.has(field))
			return null;
		return obj.optString(field);
	}

	/**
	 * The autolocate row names the first, nearest, of the stations.
	 */
	public void showNearestCityInfo(JSONArray stations)
	{
		try
		{
			JSONObject station = stations.getJSONObject(0);
			String nna = station.optString("nna");
			String name = !Util.useEnglish() && nna.length() != 0 ? nna : station.getString("nlo");
			mAutolocate = CityRecord.createAutolocate(mActivity.getString(R.string.citylist_autolocate),
					mActivity.getString(R.string.citylist_autolocate_found, name));
		}
		catch (Exception e)
		{
			XLog.nope();
		}
	}

	/**
	 * Shows the nearest cities at the root, replacing any earlier ones. An empty list changes
	 * nothing.
	 */
	public void showNearestCities(ArrayList<CityRecord> cities)
	{
		if (cities.isEmpty())
			return;
		mNearest = cities;
		mPath.clear();
	}

	/**
	 * Shows the stations found, or an info row when there are none. A result arriving after the
	 * search field was cleared is dropped.
	 */
	public void showCitySearchResult(JSONArray stations)
	{
		if (mSearch == null)
			return;
		mSearch = JsonNavigator.createStations(stations);
		if (mSearch.isEmpty())
			mSearch.add(CityRecord.createInfo(mActivity.getString(R.string.citysearch_none), ""));
	}

	/**
	 * Text typed in the search field shows the loading row until the answer comes; a cleared
	 * field returns to the list.
	 */
	public void onCitySearchEvent(boolean searching)
	{
		mSearch = null;
		if (searching)
		{
			mSearch = new ArrayList<CityRecord>();
			mSearch.add(CityRecord.createWaitLoading(mActivity.getString(R.string.citysearch_loading)));
		}
	}

	/**
	 * The search answer could not be read: the search rows become an error row.
	 */
	public void onCitySearchError()
	{
		if (mSearch == null)
			return;
		mSearch = new ArrayList<CityRecord>();
		mSearch.add(CityRecord.createInfo(mActivity.getString(R.string.citysearch_error), ""));
	}
}

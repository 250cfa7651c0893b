/*
 * Parses the stored wind forecast string of one widget into ForecastRecord objects and shows them
 * through WindForecastAdapter. The widget id travels in the fragment arguments into an AppModel
 * built in onCreate. The list is rebuilt on view creation and again on each refresh, after the
 * settings are reloaded.
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.common.i18n;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.model.ForecastRecord;
import com.fendenex.aqicn.airwidget.views.adapters.WindForecastAdapter;

import java.util.ArrayList;

public class WindForecastFragment extends RefreshableFragment {

	private AppModel model = null;
	private View mView;
	private boolean mSettingsUpdated = false;

	/**
	 * Create a new instance of WindForecastFragment.
	 */
	public static final WindForecastFragment newInstance(int widgetID) {
		WindForecastFragment f = new WindForecastFragment();
		Bundle bundle = new Bundle(1 /* we have 1 args */);

		// onCreate reads this argument, so the fragment has to be built through newInstance.
		bundle.putInt("widgetID", widgetID);
		f.setArguments(bundle);

		return f;
	}

	/**
	 * Constructor
	 */
	public WindForecastFragment() {
		model = null;
	}
	
	/**
	 * On Creation
	 */
	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		model = new AppModel(getActivity(), getArguments().getInt("widgetID"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_wind_forecast,
				container, false);
		// The root view is kept before setupView runs, because initListAdapater looks up the list
		// inside it.
		mView = rootView;

		setupView();

		return rootView;
	}

	@Override
	public void onRefreshFragment(boolean changeSettings) {
		XLog.nope();
		model.reloadSettings();
		setupView();
	}

	private void setupView() {

		// The model is null until onCreate has run.
		if (model == null) {
			return;
		}

		ArrayList<ForecastRecord> ll = new ArrayList<ForecastRecord>();

		try {

			boolean useCelcius = model.settings().useCelcius();
			String forecast = model.settings().getWeatherForecast();
			if (forecast != null) {
				long put = 0;
				float mw = 1f;

				// Records are split on ";" and fields on ",". The fields are time, wind speed and
				// gust in tenths, direction, and an optional temperature in tenths.
				String records[] = forecast.split(";");

				for (String fstr : records) {
					String elts[] = fstr.split(",");

					long ut = Long.parseLong(elts[0]);
					float ws = Float.parseFloat(elts[1]) / 10;
					float wg = Float.parseFloat(elts[2]) / 10;
					float wd = Float.parseFloat(elts[3]);

					// -273 marks a missing temperature, which the adapter then leaves blank.
					float temp = -273;
					if (elts.length > 4) {
						temp = Float.parseFloat(elts[4]) / 10;
					}

					if (useCelcius == false) {
						temp = i18n.convertToFahrenheit(temp);
					}

					// The gust maximum starts at 1, so it is never below 1 even when every gust is
					// smaller.
					if (mw < wg) mw = wg;

					ForecastRecord r = ForecastRecord.create(ut + put, ws, wg, wd, temp, useCelcius);

					ll.add(r);
					// The first time is absolute and each later one is a delta added to the
					// running sum. For example, "100;5;5" gives the times 100, 105 and 110.
					put += ut;
				}
				XLog.nope();
				
				// The maximum gust is known only after the whole string is parsed, so it is set on
				// every record afterwards.
				for (ForecastRecord item : ll) {
					item.setMaxWind(mw);
				}

			}
		} catch (Exception e) {
			// If parsing fails, the records added so far are still shown, but none of them gets a
			// maximum wind.
			XLog.nope();
		}

		initListAdapater(ll);
	}

	private void initListAdapater(ArrayList<ForecastRecord> ll) {
		// A new adapter replaces the old one on each refresh.
		WindForecastAdapter adapter = new WindForecastAdapter(model.activity(), android.R.layout.simple_list_item_2, ll, true);	
		adapter.setDefaultLayout(R.layout.list_windforecastitem);
		
		ListView listView = (ListView)mView.findViewById(R.id.citylist);
		listView.setAdapter(adapter);
	}

	@Override
	public String getFragmentName() {
		return "WindForecast";
	}
}

/*
 * Shows a read-only list of wind forecast rows. Each row shows a weekday-and-time label, a rounded
 * temperature with its unit, a wind speed view and a wind direction view rotated by the record's
 * direction. Rows are inflated from a layout that can be swapped with setDefaultLayout, and
 * recycled views are filled again in place.
 */
package com.fendenex.aqicn.airwidget.views.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.model.ForecastRecord;
import com.fendenex.aqicn.airwidget.views.wgtviews.WindDirectionView;
import com.fendenex.aqicn.airwidget.views.wgtviews.WindSpeedView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WindForecastAdapter extends ArrayAdapter<ForecastRecord> {
	private ArrayList<ForecastRecord> mForecast;
	private Context mContext;
	private LayoutInflater mInflater;
	private int mDefaultLayout;

	/**
	 * The resource id passed to super is not the row layout, because getView inflates
	 * mDefaultLayout instead.
	 */
	public WindForecastAdapter(Context context, int textViewResourceId,
			ArrayList<ForecastRecord> forecast, boolean pinyin) {
		super(context, textViewResourceId, forecast);
		this.mInflater = LayoutInflater.from(context);
		this.mForecast = forecast;
		this.mContext = context;
		
		// Default layout
		this.mDefaultLayout = R.layout.list_cityitem;
	}

	/**
	 * Call this before the list first asks for rows, since recycled views keep the layout they
	 * were first inflated with.
	 */
	public void setDefaultLayout(int layout) {
		this.mDefaultLayout = layout;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is disabled, so forecast entries do not respond to clicks.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// Only a new row is inflated; a recycled convertView is reused as it is and all its fields
		// are set again below.
		if (v == null) {
			int layout = this.mDefaultLayout;
			v = this.mInflater.inflate(layout, parent, false);
		}

		TextView aqiView = (TextView)v.findViewById(R.id.cityAQI);
		// The AQI field of a shared row layout is hidden, because a forecast row has no AQI.
		if (aqiView != null) {
			aqiView.setVisibility(View.GONE);
		}

		ForecastRecord forecast = null;
		// A position past the end of the list leaves the row without data instead of throwing.
		if (position < mForecast.size()) {
			forecast = this.mForecast.get(position);
		}

		if (forecast != null) {
			Date date = new Date(forecast.utime());
			SimpleDateFormat formatter = new SimpleDateFormat("EEE HH:mm");
			String sdate = formatter.format(date);

			// Text 1
			String main = sdate;

			String windInfo = forecast.ws()+"/"+forecast.wg()+" - "+forecast.t();
			TextView maintext = (TextView) v.findViewById(R.id.wf1);
			if (main != null && maintext != null) {
				maintext.setText(Html.fromHtml(main));	
			}

			TextView subtext = (TextView) v.findViewById(R.id.wf2);
			String unit = (forecast.useCelcius() ? " &deg;C" : " &deg;F");
			// Values at or below -273 mean that no temperature was given, and the field is
			// cleared. For example, 21.6 in Celsius rounds to 22 and is shown as "22 °C", with the
			// entity rendered by Html.fromHtml.
			if (forecast.t() > -273) {
				subtext.setText(Html.fromHtml(Math.round(forecast.t()) + unit));
			} else {
				subtext.setText("");
			}

			// Wind speed
			WindSpeedView wfs = (WindSpeedView)v.findViewById(R.id.wfs);
			wfs.setWindInfo(forecast);

			// Wind direction
			WindDirectionView wfd = (WindDirectionView)v.findViewById(R.id.wfd);
			wfd.setRotationAngle(forecast.wd());
		}
		
		return v;
	}

}

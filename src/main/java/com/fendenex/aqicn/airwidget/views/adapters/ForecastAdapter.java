/*
 * Feeds forecast entries into a list, turning each entry into one of three row kinds picked by the
 * entry's type: a day header (1), a timed record row with temperature, wind and optional AQI (0),
 * or a footer linking to the forecast source (2). The base class, getCount, getItemViewType and
 * getView all read the same ForecastModel entries list. Android recycles rows per view type, so a
 * reused convertView already has the right layout and is only refilled, never re-inflated.
 */
package com.fendenex.aqicn.airwidget.views.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.graphics.WidgetColors;
import com.fendenex.aqicn.airwidget.model.ForecastModel;
import com.fendenex.aqicn.airwidget.model.ForecastModel.ForecastListItem;
import com.fendenex.aqicn.airwidget.model.ForecastModel.ForecastRecord;
import com.fendenex.aqicn.airwidget.views.wgtviews.AqiForecastView;
import com.fendenex.aqicn.airwidget.views.wgtviews.WindDirectionView;
import com.fendenex.aqicn.airwidget.views.wgtviews.WindSpeedView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ForecastAdapter extends ArrayAdapter<ForecastListItem> {
	/**
	 * Layout for record rows (type 0). The constructor sets a default, and setDefaultLayout can
	 * replace it; this only affects rows inflated after the call.
	 */
	private int mDefaultLayout;
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private ForecastModel mForecast = null;
	
	public void setDefaultLayout(int layout) {
		mDefaultLayout = layout;
	}

	public ForecastAdapter(Context context, int textViewResourceId, ForecastModel forecast, boolean pinyin) {
		
		// The base class receives the entries list once, while getCount and getItemViewType call
		// forecast.entries() again. Both stay in step only if entries() keeps returning the same
		// content.
		super(context, textViewResourceId, forecast.entries());
		
		mInflater = LayoutInflater.from(context);
		mForecast = forecast;
		mContext = context;
		mDefaultLayout = R.layout.list_cityitem;
		
	}
	
	/**
	 * Returning false for every position makes no row selectable by the list. The footer still
	 * reacts to taps through the listener set on its view in getView.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	// Number of view types
	public int getViewTypeCount() {
		// Every type returned by getItemViewType must be below this count. Types 0, 1 and 2 pick
		// their own layouts; any other value falls back to mDefaultLayout.
		return 4; // Day/Footer + Record Items
	}
	
	public int getItemViewType(int position) {
		// The type comes straight from the entry, which is why getView can reuse a convertView
		// without checking which layout it holds.
		return mForecast.entries().get(position).getType();
	}
	
	public int getCount() {
		return mForecast.entries().size();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	
		int type = getItemViewType(position);
		
		View v = convertView;
		if (v == null) {
			int layout = mDefaultLayout;
			switch(type) {
			case 0: layout = mDefaultLayout; break;
			case 1: layout = android.R.layout.simple_list_item_1; break;
			case 2: layout = R.layout.list_simpletexticon; break;
			default:
				break;
			}
			v = mInflater.inflate(layout, parent,false);
		}
	
		ForecastListItem entry = null;
		// If the position is out of range, entry stays null and the view is returned without being
		// filled.
		if (position < mForecast.entries().size()) {
			entry = mForecast.entries().get(position);
		}
		if (entry != null) {
			
			if (type == 1) {
				// Header text is the full weekday name, a space, then the short date format, both
				// in the default locale.
				String sdate = new SimpleDateFormat("EEEE").format(entry.date);
		  	  	String main = sdate + " " + DateFormat.getDateInstance(DateFormat.SHORT).format(entry.date);
		  	  	TextView maintext = (TextView)v.findViewById(android.R.id.text1);
		  	  	if (maintext != null) {
		  	  		maintext.setText(Html.fromHtml(main));
		  	  	}
			}
			
			if (type == 2) {
				String s = "";
				
				String url = entry.url;
				if (url.indexOf("//") > 0) {
					url = url.substring(url.indexOf("//")+2);
				}
				if (url.indexOf("#") > 0) {
					url = url.substring(0, url.indexOf("#"));
				}
				
				s += "For more information about the forecast, check <a href='"+entry.url+"'>"+url +"</a>";
				TextView text = (TextView)v.findViewById(R.id.text);
				if (text!=null) {
					text.setText(Html.fromHtml(s));
				}
				ImageView icon = (ImageView)v.findViewById(R.id.icon);
				if (icon != null) {				
					icon.setImageResource(R.drawable.questionmark);
				}
				// Copied to a final local so the anonymous listener can capture it. A tap calls
				// the callback stored on this entry.
				final ForecastListItem finalEntry = entry;
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finalEntry.callback.onClick();
					}
				});
				
			}     
			else if (type == 0) {
			  	  ForecastRecord forecast = entry.record;

			  	  // utime() is read as milliseconds since the epoch and shown as 24-hour "HH:mm".
			  	  Date date = new Date(forecast.utime());
			  	  String sdate = new SimpleDateFormat("HH:mm").format(date);
			  	  String main = sdate;

			  	  TextView maintext = (TextView)v.findViewById(R.id.wf_time);
			  	  if (main != null && maintext != null) {
			  		  maintext.setText(Html.fromHtml(main));
			  	  }
			  	  boolean useCelcius = forecast.model.settings().useCelcius();
			  	  String unit = "<small>&deg;"+(useCelcius?"C":"F")+"<small>";
			  	  // A temperature at or below -273 is treated as missing. The else branch clears
			  	  // the label and makes the colour strip transparent, so a recycled row does not
			  	  // keep the previous row's values.
			  	  if (forecast.t() > -273){ 
			  		  // Rounded for display, so t = 21.6 shows as "22" followed by the degree
			  		  // unit.
			  		  String label = "" + Math.round(forecast.t())+unit;
			  		  TextView subtext = (TextView)v.findViewById(R.id.wf_temp);
			  		  subtext.setText(Html.fromHtml(label) );
			  		  
			  		  View color = v.findViewById(R.id.wf_temp_color);
			  		  // The colour uses an int cast, which truncates, so 21.6 is coloured as 21
			  		  // while the label reads 22.
			  		  color.setBackgroundColor(WidgetColors.metColor("t", (int)forecast.t));
			  	  } else {
			  		  ((TextView)v.findViewById(R.id.wf_temp)).setText("");
			  		  v.findViewById(R.id.wf_temp_color).setBackgroundColor(Color.TRANSPARENT);
			  	  }
			  	  
			  	  WindSpeedView wfs = (WindSpeedView)v.findViewById(R.id.wfs);
			  	  wfs.setWindInfo(forecast);
			  	  
			  	  WindDirectionView wfd = (WindDirectionView)v.findViewById(R.id.wfd);
			  	  wfd.setWindInfo(forecast);
			  	  
			  	  // Only records with AQI data fill the AQI view, and only when the inflated
			  	  // layout contains one.
			  	  if (forecast.hasAQI) {
			  	  	  AqiForecastView wfaqi = (AqiForecastView)v.findViewById(R.id.wfaqi);
			  	  	  if (wfaqi != null) {
			  	  		  wfaqi.setForecastInfo(forecast);
			  	  	  }
			  	  }
			}
		}
		return v;
	}
}

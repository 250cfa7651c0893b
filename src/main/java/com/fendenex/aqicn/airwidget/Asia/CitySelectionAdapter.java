/*
 * Renders CityRecord rows for the city list, choosing texts and extras by entry type. Separator
 * and info rows show en and cn, loading rows get a separately inflated layout, city rows prefer
 * names from CityNames, autolocate rows show an icon, and every other type is treated as a station
 * row with a pollutant label, a UTC date and a colored AQI box. Main and sub texts go through
 * Html.fromHtml, so they may carry markup such as the small tag around the date.
 */
package com.fendenex.aqicn.airwidget.Asia;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.graphics.WidgetColors;
import com.fendenex.aqicn.airwidget.model.CityRecord;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

public class CitySelectionAdapter extends ArrayAdapter<CityRecord>
{
	private LayoutInflater		mInflater;
	private ArrayList<CityRecord>	mCities;

	private Context				mContext;
	private int					mDefaultLayout;
	
	public CitySelectionAdapter( Context context, int textViewResourceId, ArrayList<CityRecord> cities, boolean pinyin)
	{
		super( context, textViewResourceId, cities );
		mInflater = LayoutInflater.from( context );
		// The same list object backs both ArrayAdapter and mCities.
		mCities = cities;
		
		mContext = context;				
		// setDefaultLayout affects only views inflated after the call; recycled views keep their
		// layout.
		mDefaultLayout = R.layout.list_cityitem;
	}
	
	public void setDefaultLayout(int layout)
	{
		mDefaultLayout = layout;
	}
	
	// The loading row has its own layout, so its view is never recycled for another row.
	@Override
	public int getViewTypeCount() { return 2; }

	@Override
	public int getItemViewType(int position)
	{
		// Positions past the end of mCities count as ordinary rows of type 0.
		return position < mCities.size() && mCities.get( position ).getType() == CityRecord.entryType.tLoading ? 1 : 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		
		View cityItem = convertView;
		if (cityItem == null) 
		{
			int layout  = mDefaultLayout;
			cityItem = mInflater.inflate(layout, parent, false);
		}
					
		TextView tViewAQI = (TextView) cityItem.findViewById(R.id.cityAQI);
		
		// The AQI box and icon are hidden first so a recycled view does not keep them from an
		// earlier row.
		if(tViewAQI != null)
			tViewAQI.setVisibility(View.GONE);

		ImageView tImageView = (ImageView) cityItem.findViewById(R.id.cityItemIcon);
		if( tImageView != null )
			tImageView.setVisibility(View.GONE);
		
		CityRecord pCity = null;
		// For a position past the list end pCity stays null and the view is returned without new
		// text.
		if( position < mCities.size() )		
			pCity = mCities.get( position );		
		
		String main = "";
		String sub =  "";
		
		if( pCity != null )
		{	
			CityRecord.entryType t = pCity.getType(); 
			
			if( t == CityRecord.entryType.tSeparator)
			{
				main = pCity.en();
				sub  = pCity.cn();
			}
			else if( t == CityRecord.entryType.tLoading)
			{
				int layout  = R.layout.cityloadingitem;
				// The loading row discards the view passed in and inflates its own layout.
				cityItem = mInflater.inflate(layout, parent, false);						
				main = pCity.en();
			}
			else if( t == CityRecord.entryType.tInfo)
			{
				main = pCity.en();
				sub  = pCity.cn();
			}
			else if( t == CityRecord.entryType.tCity)
			{
				String sen = pCity.en();
				String scn = pCity.cn();	
				
				// A CityNames match wins; otherwise, when cn is non-empty and English is not in
				// use, cn becomes main and en sub, and when cn is empty en is main whatever the
				// setting.
				Pair<String,String> tcities = CityNames.get( mContext, sen );
				if( tcities != null )
				{
					main = tcities.first;
					sub = tcities.second;
				}
				else
				{
					main = Util.useEnglish() || scn.compareTo("") == 0  ? sen : scn;
					sub  = Util.useEnglish() || scn.compareTo("") == 0  ? scn : sen;
				}
			}
			else if( t == CityRecord.entryType.tAutolocate )
			{
				if( tImageView != null)
					tImageView.setVisibility(View.VISIBLE);
				main = pCity.en();
				sub = pCity.pol();				
			}
			else
			{
				String pol = pCity.pol();
				// A "global" station row shows its names with the overall-AQI label appended to
				// main and no pollutant in sub.
				if( pol.compareTo("global") == 0 )
				{
					main = !Util.useEnglish() && pCity.cn().compareTo("") != 0 ? pCity.cn() : pCity.en();
					sub  = !Util.useEnglish() && pCity.cn().compareTo("") != 0 ? pCity.en() : pCity.cn();	
					
					main += Util.space() + mContext.getString(R.string.overall_aqi);
				}
				else if( pol.compareTo("PM10MEP") == 0 )
				{
					// PM10MEP shows as PM10 and the three PM2.5 codes as PM2.5; any other code is
					// shown unchanged.
					pol = "PM10";
				}
				if( pol.compareTo("PM25MEP") == 0 )
				{
					pol = "PM2.5";
				}
				if( pol.compareTo("PM25US") == 0 )
				{
					pol = "PM2.5";
				}
				if( pol.compareTo("PM25SNG") == 0 )
				{
					pol = "PM2.5";
				}
				
				if( pol.compareTo("global") != 0 )
				{
					main = !Util.useEnglish() && pCity.cn().compareTo("") != 0 ? pCity.cn() : pCity.en();
					// Sub gets the pollutant after " - ", e.g. "Beijing - PM2.5" when cn comes
					// first.
					sub  = !Util.useEnglish() && pCity.cn().compareTo("") != 0 ? pCity.en() + " - " + pol : pCity.cn()  + " - " + pol;	
				}
				
		        try 
		        {		       		        	
					// ts holds seconds since the epoch, multiplied by 1000 for milliseconds and
					// formatted as a short UTC date; an unparseable ts adds no date.
					Date ddate =  new Date(Long.parseLong( pCity.ts() ) * 1000);
					DateFormat  formater = DateFormat.getDateInstance(DateFormat.SHORT);
					formater.setTimeZone( TimeZone.getTimeZone("UTC"));
					
					String sdate = formater.format(ddate);
					    		
					sub += "<small> - " + sdate + "</small>" ; 
		        } 
		        catch (Exception e) 
		        {
		        }
				
				if( pCity.aqi().length() != 0 )
				{
					if( tViewAQI != null )						
					    tViewAQI.setVisibility(View.VISIBLE);
					
					
					int aqiv = -1;
					try
					{
						// A non-numeric aqi keeps -1, which is passed to WidgetColors unchanged.
						aqiv = Integer.parseInt(pCity.aqi());						
					}
					catch(Exception e)
					{
						
					}
					
					int fgc =  WidgetColors.fgColor(aqiv);
					int bgc = WidgetColors.bgColor(aqiv);

					
					String saqi = pCity.aqi();
					SpannableString span_aqi = new SpannableString(saqi);
					
					
					span_aqi.setSpan(new ForegroundColorSpan(fgc), 0, saqi.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					// Above ECLAIR_MR1 the background color is set on the view; on older versions
					// it is added as a span over the text.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) 
						  
					{
							if( tViewAQI != null )
								tViewAQI.setBackgroundColor(bgc);
					}
					else
					{
						span_aqi.setSpan(     new BackgroundColorSpan(bgc)         , 0, saqi.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}				

					if( tViewAQI != null )
						tViewAQI.setText(span_aqi);
				}
				else
				{
					// Without an AQI value the box stays hidden from the reset above; only its
					// background is set.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) 
					{
						if( tViewAQI != null )
							tViewAQI.setBackgroundColor(0x88FF88);
					}
					
				}
			}			
			
			// text1 and text2 are the two text ids the row layouts must provide.
			TextView maintext = (TextView) cityItem.findViewById(android.R.id.text1);
			
			maintext.setTextColor( mContext.getResources().getColorStateList(R.color.black));
			if( main != null )
				if( maintext != null )
					maintext.setText(Html.fromHtml( main ));

	        	
			TextView subtext = (TextView) cityItem.findViewById(android.R.id.text2);
			subtext.setTextColor( mContext.getResources().getColorStateList(R.color.grey));
			if( subtext != null )
				subtext.setText( Html.fromHtml(sub) );
			
			
		}

		
		return cityItem;	
			
	}

	
}

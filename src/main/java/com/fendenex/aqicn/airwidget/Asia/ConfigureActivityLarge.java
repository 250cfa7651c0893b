/*
 * Configures a newly placed widget, either assigning the predefined city at once or opening
 * CitySelectionActivity and saving what it returns. Both paths set widget style 0, send a RELOAD
 * refresh and return RESULT_OK with the widget id. In the selection path RESULT_CANCELED is set
 * first, so leaving without a choice returns a canceled result.
 */
package com.fendenex.aqicn.airwidget.Asia;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.AqiSettings;

public class ConfigureActivityLarge extends Activity 
{
	/**
	 * Used as both the city id and the English name when the city is predefined.
	 */
	private final String CITY	        = "Asia";

	
	private int   mWidgetID;
	
	
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		
		super.onCreate(icicle);
		
		XLog.nope();
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) 
		{
			// Falls back to INVALID_APPWIDGET_ID when the extra is missing.
			mWidgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,	AppWidgetManager.INVALID_APPWIDGET_ID);
			
			
			
			XLog.nope();
			
			if( CityDefaultSelections.isCityPredefined() )
			{
				// set city
				AqiSettings.setCity(this, mWidgetID, CITY, CITY, CityDefaultSelections.cityNativeName());
							
				// set widget style
				AqiSettings.setWidgetStyle(this, mWidgetID,	0);
							
				// update widget
				CityAirWidget.sendRefreshEvent(this, mWidgetID,	"com.fendenex.aqicn.airwidget.intent.action.RELOAD");
							
				// success
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetID);
				setResult(RESULT_OK, resultValue);
				XLog.nope();
				
				finish();
				return;
			}
			
			Intent myIntent = new Intent(this, CitySelectionActivity.class);
			myIntent.putExtra("appWidgetId", mWidgetID);
			// Enables the nearest-station choices in the selection screen.
			myIntent.putExtra("fromConfigureActivity", true);			
        	startActivityForResult(myIntent, 0);	
		}
		else
		{
			XLog.nope();
		}
		
		// Stays the result until onActivityResult replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
		XLog.nope();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	XLog.nope();

    	// Null data means no choice was made; only finish runs, keeping the canceled result.
    	if(data != null)
    	{
			// Retrieve the selected city from the result intent bundle
    		if( data.hasExtra("cityID") )
    		{
				String sCityId = data.getStringExtra("cityID");
				AqiSettings.setCity(
						this, 
						mWidgetID, 
						sCityId, 
						data.getStringExtra("cityNameEn"), 
						data.getStringExtra("cityNameNa") );
				// cityKey is only present for entries that CitySelectionActivity read from the
				// nlo, nna and key fields.
				if (data.hasExtra("cityKey")) AqiSettings.setCityKey(this, mWidgetID, data.getStringExtra("cityKey"));
    		}
    		else if( data.hasExtra("selectNearestStation") )
    		{
    			// Stores nearest-station mode for this widget instead of a fixed city.
    			AqiSettings.setNearestCity(
    					this, 
    					mWidgetID 
    					);
    		}
			
			// set widget style
			AqiSettings.setWidgetStyle(this, mWidgetID,	0);
						
			// update widget
			CityAirWidget.sendRefreshEvent(this, mWidgetID,	"com.fendenex.aqicn.airwidget.intent.action.RELOAD");
				
			// success
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetID);
			setResult(RESULT_OK, resultValue);
    	}
    	
		finish();
    	XLog.nope();
    }
	

}

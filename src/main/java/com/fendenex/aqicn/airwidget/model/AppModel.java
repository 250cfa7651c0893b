/*
 * Ties a screen or widget, identified by an id, to its AqiSettings and forwards actions for it:
 * reloads through WidgetDisp, broadcasts that refresh views, and opening the browser. Settings
 * come from a static per-id cache that every AppModel in the process shares and that is filled on
 * first use. selectCity writes the new city, reloads the settings into that cache, and only then
 * sends the go-to-main-view broadcast and starts the reload.
 */
package com.fendenex.aqicn.airwidget.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fendenex.aqicn.airwidget.Asia.CityAirWidget;
import com.fendenex.aqicn.airwidget.Asia.MainActivity;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.views.widget.WidgetDisp;

import java.util.HashMap;

public class AppModel
{
	private final static String TAG = "[AppModel] ";

	public Activity mActivity;
	private int mWidgetID;

	AqiSettings mSettings;
	
	private static HashMap<Integer, AqiSettings> mAllSettings = null;
	/**
	 * The map is created on the first call, and an AqiSettings is created on the first request for
	 * each id. Later calls return that same cached object until reloadSettings replaces it.
	 */
	private static AqiSettings getSetting(Context ctx, int id)
	{
		if( mAllSettings == null )
			mAllSettings = new HashMap<Integer, AqiSettings>();

		AqiSettings s;
		if( mAllSettings.containsKey(id) )
			s = mAllSettings.get(id);
		else {
			s = AqiSettings.create(ctx, id);
			mAllSettings.put(id, s);
		}
		return s;
	}
	
	
	public AppModel(Activity ctx, int widgetID)
	{
		mActivity = ctx;
		mWidgetID = widgetID;
		mSettings = getSetting(ctx, mWidgetID);
		
	}

	/**
	 * Replaces this model's settings and the cached entry in mAllSettings, so that models made
	 * later see them too.
	 */
	public void reloadSettings( ) { mSettings = AqiSettings.create(mActivity, mWidgetID); mAllSettings.put(mWidgetID, mSettings); }
	public AqiSettings settings( ) { return mSettings; }
	public int id() { return mWidgetID; }

	/**
	 * Any id other than MainActivity.widgetID counts as a widget view.
	 */
	public boolean isWidgetView() { return id() != MainActivity.widgetID; }
    
	public String canonicalUrlName()
	{
		return mSettings.getCityCanonicalName();
	}
	
	public boolean hasWeatherForecast()
	{
		return mSettings.hasWeatherForecast();
	}
	
	public String urlname()
	{
		String name = mSettings.getCityUrlName();
		if( name == null ) name = "";
		return name;
	}
	
	public Context activity()
	{
		return mActivity;
	}
	
	/**
	 * Broadcasts the update action with this id in the widgetID extra.
	 */
	public void refreshAllViews()
	{
		Intent i = new Intent();
		i.setAction("com.fendenex.aqicn.airwidget.intent.action.Asia.AQIUPDATED");
		i.putExtra("widgetID", id());
		mActivity.sendBroadcast(i);						
	}
	
	
	public void reloadAqiSilent()
	{
		WidgetDisp.reloadAqi(mActivity, id(), WidgetDisp.reloadMode.tSilent);
		
	}
	
	public void reloadAqiForeground()
	{
		XLog.nope();
		WidgetDisp.reloadAqi(mActivity, id(), WidgetDisp.reloadMode.tForeground);
	}
	
	/**
	 * The go-to-main-view broadcast is sent before the reload is requested.
	 */
	public void reloadAqiForegroundAndGotoFirstPage() {
		Intent i = new Intent();
		i.setAction("com.fendenex.aqicn.airwidget.intent.action.Asia.AQI_GOTO_MAIN_VIEW");
		mActivity.sendBroadcast(i);
		WidgetDisp.reloadAqi(mActivity, id(), WidgetDisp.reloadMode.tGoToMainView);
	}
	
	public void geolocateAqiForegroundAndGotoFirstPage() {
		Intent i = new Intent();
		i.setAction("com.fendenex.aqicn.airwidget.intent.action.Asia.AQI_GOTO_MAIN_VIEW");
		mActivity.sendBroadcast(i);		
		WidgetDisp.reloadAqi(mActivity, id(), WidgetDisp.reloadMode.tGeolocateAndGoToMainView);

	}
	
	public void refreshWidgetView() {
		CityAirWidget.sendRefreshEvent(mActivity, id(), "com.fendenex.aqicn.airwidget.intent.action.REFRESH");
	}

	public void launchBrowser(String url, boolean utm) {
		
		if(url == null) url = "http://aqicn.org/here/";
        if( utm ) {
			String tag = "";
			if (url.indexOf("#") > 0) {
				tag = url.substring(url.indexOf("#"));
				url = url.substring(0, url.indexOf("#"));
			}
			if (url.contains("?") == false)
				url += "?";
			url += Util.getUtmUrlExtraInfo(mActivity);
			url += tag;
		}

		Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browseIntent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_FROM_BACKGROUND );
		mActivity.startActivity( browseIntent );
        // The calling activity is closed right after the browser is started.
        mActivity.finish();
	}

	public void selectCity( String cityID, final String nameen, final String namena, String cityKey)
	{
		AqiSettings.setCity(activity(), id(), cityID, nameen, namena );
		if(cityKey != null ) {
			XLog.nope();
			AqiSettings.setCityKey(activity(), id(), cityKey); 
		} else
			XLog.nope();
		XLog.nope();
		// Settings are reloaded after both writes, so mSettings and the shared cache hold the new
		// city before the reload starts.
		reloadSettings();
		XLog.nope();
		reloadAqiForegroundAndGotoFirstPage();
	}
	
}

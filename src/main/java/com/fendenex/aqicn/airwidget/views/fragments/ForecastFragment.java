/*
 * Displays the stored weather or AQI forecast as a list, plus a banner ad when settings allow.
 * setupView decodes the forecast JSON held in the model's settings into a ForecastModel and
 * attaches a click callback that opens the forecast URL. It then installs a fresh ForecastAdapter
 * on the list. This runs once when the view is created and again on every refresh, after settings
 * are reloaded. The model comes from the widget ID argument in onCreate, which must run before
 * onCreateView.
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.model.ForecastModel;
import com.fendenex.aqicn.airwidget.views.adapters.ForecastAdapter;

import org.json.JSONObject;

public class ForecastFragment extends RefreshableFragment {
	
	private View mView;
	private boolean mSettingsUpdated = false;
	private AppModel model = null;
	
	public ForecastFragment() {
		model = null;
	}
	
	@Override
	public AppModel getModel() { 
		return model; 
	}
	
	/**
	 * Only "widgetID" is stored, so the "position" read in onCreate is 0.
	 */
	public static final ForecastFragment newInstance(int widgetID)
	{
		ForecastFragment f = new ForecastFragment();
	    Bundle bundle = new Bundle(1);
	    bundle.putInt("widgetID", widgetID);
	    f.setArguments(bundle);
	    return f;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = new AppModel(getActivity(), getArguments().getInt("widgetID"));
        setPosition(getArguments().getInt("position"));
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	View rootView = inflater.inflate(R.layout.fragment_wind_forecast, container, false);
    	mView = rootView;
    	// mView must be assigned first, because setupView and initListAdapater look up the list
    	// and title through it.
    	setupView();

    	return rootView;
    }
    

    
	@Override
	public void onRefreshFragment(boolean onStart) {
		XLog.nope();
		// Settings are reloaded before setupView so that both the list contents and the ad
		// decision use current values.
		model.reloadSettings();
		setupView();
		
		try {
			XLog.nope();
			
			// While ads are enabled, each refresh makes the ad visible and loads a new request.
			// Otherwise the ad view is set to GONE so it takes no space.
			if (model.settings().hasForecastAds()) {
		    	AdView adview = (AdView)mView.findViewById(R.id.adForecastView);
		    	adview.setVisibility(View.VISIBLE);
				AdRequest re = new AdRequest();
				adview.loadAd(re);
			}
			else {
				mView.findViewById(R.id.adForecastView).setVisibility(View.GONE);
			}
			
		}
		catch(Exception e) {
			XLog.nope();
		}
	}

   private void setupView() {
	   try {
		   // model is null before onCreate. A null forecast leaves the current list untouched, and
		   // any exception while decoding is swallowed, so the previous adapter stays in place.
		   if (model != null) {
			   XLog.nope();
			   JSONObject forecast = model.settings().getWeatherForecast();
			   if (forecast != null) {
				   ForecastModel forecastList = ForecastModel.decode(forecast, model);
				   // Final so the anonymous callback can capture it. The callback records a
				   // "forecast" click and opens this URL in the browser.
				   final String url = model.settings().getWeatherForecastURL();
				   final String name = model.settings().getWeatherForecastURL();
				   forecastList.setup(name, new ForecastModel.ClickCallback(){
					   @Override
					   public void onClick() {
						   trackClickEvent("forecast");
						   model.launchBrowser(url, true);
					   }
				   });
				   
				   initListAdapater(forecastList);
			   }
		   }
	   }
	   catch(Exception e) { 
		   XLog.nope();
	   }
   }
	
   private void initListAdapater(ForecastModel list) {
	   ForecastAdapter adapter = 	new ForecastAdapter(	model.activity(), 
                       android.R.layout.simple_list_item_2, 
                       list, true);
	   // Set before the adapter reaches the list, because the adapter uses it when inflating
	   // record rows. AQI forecasts get the layout that holds the AQI view.
	   adapter.setDefaultLayout(list.hasAQI() ? R.layout.list_aqiwindforecastitem : R.layout.list_windforecastitem);
   
	   ListView l = (ListView)mView.findViewById(R.id.citylist);
	   l.setAdapter(adapter);
	   
	   // The title text is only replaced for AQI forecasts; otherwise the layout's own title
	   // stays.
	   if (list.hasAQI()) {
		   TextView t = (TextView)mView.findViewById(R.id.forecast_title);
		   t.setText(model.activity().getText(R.string.aqi_forecast));
	   }
   }
   
   public String getFragmentName() { return "WindForecast"; }

}

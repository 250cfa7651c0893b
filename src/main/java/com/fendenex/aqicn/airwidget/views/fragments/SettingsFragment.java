/*
 * Settings screen for one app or widget instance, backed by an AppModel that onCreate builds from
 * the "widgetID" argument. onCreateView inflates the layout, wires the action rows to onClick and
 * calls setupView, which fills every setting row from model.settings() and shows or hides rows
 * depending on the widget view and the city data. When the base class reports a refresh, stored
 * settings are reloaded and setupView runs again. Clicks change a setting, rebuild the labels and
 * ask the model to redraw the widget and other views. City selection runs through a separate
 * activity, and its result comes back through onActivityResult, which stores the city and reloads
 * data.
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fendenex.aqicn.airwidget.Asia.CitySelectionActivity;
import com.fendenex.aqicn.airwidget.Asia.InfoActivity;
import com.fendenex.aqicn.airwidget.Asia.MainActivity;
import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.Wind;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.model.AqiSettings;

import org.json.JSONObject;

public class SettingsFragment extends RefreshableFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	/**
	 * Set to true only when the user drags the transparency bar.
	 */
	private boolean 			mSettingsUpdated	= false;
	private View				mView	;
	private AppModel			model = null;
	
	@Override
	public AppModel getModel(){return model;}
	
	/**
	 * Only "widgetID" goes into the bundle. onCreate also reads "position", which Bundle.getInt
	 * returns as 0 when it is absent, so newInstance(5) alone gives position 0.
	 */
	public static final SettingsFragment newInstance(int appWidgetId)
    {
		SettingsFragment f = new SettingsFragment();
        Bundle bundle = new Bundle(1);
        bundle.putInt("widgetID", appWidgetId);
        f.setArguments(bundle);
        return f;
    }
    	

	@Override
  	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The model is created here, before onCreateView, so the null check in setupView passes by
		// the time the view is built.
		model = new AppModel(getActivity(), getArguments().getInt("widgetID"));
		setPosition(getArguments().getInt("position"));
  	}	
	
	
	@Override
	public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{	

		View rootView = inflater.inflate(R.layout.fragment_aqi_settings, container, false);		
		// Kept so that setupView, setupGeolocView and the listeners can find rows after creation.
		// setupView depends on this being assigned first.
		mView = rootView;
				
        TextView tview = (TextView) rootView.findViewById(R.id.act_viewgraph);    	
        tview.setOnClickListener(this);
        
        tview = (TextView) rootView.findViewById(R.id.act_viewmap);    	
        tview.setOnClickListener(this);
        
        tview = (TextView) rootView.findViewById(R.id.act_selectcity);    	
        tview.setOnClickListener(this);
        
        tview = (TextView) rootView.findViewById(R.id.act_about);    	
        tview.setOnClickListener(this);   
        
        tview = (TextView) rootView.findViewById(R.id.act_contact);    	
        tview.setOnClickListener(this);
        
        tview = (TextView) rootView.findViewById(R.id.act_reload);    	
        tview.setOnClickListener(this);
        
        tview = (TextView) rootView.findViewById(R.id.act_shareapp);    	
        tview.setOnClickListener(this);
        
        tview = (TextView) rootView.findViewById(R.id.act_rate);    	
        tview.setOnClickListener(this);
                
    	tview = (TextView) rootView.findViewById(R.id.infoversion);   	    
    	tview.setOnClickListener(this);   	                  	

    	setupView();
                
		return rootView;
	}
	
	
	@Override
	public void onRefreshFragment(boolean isOpening) 
	{		
		XLog.nope();
		// Settings are reloaded before setupView so the labels reflect values that were changed
		// elsewhere.
		model.reloadSettings();
		setupView();		
	}
	

	
	private void setupView()
	{	
		if (model != null)	
		{
			{
				TextView tview = (TextView)mView.findViewById(R.id.setting_temp_metrics);
            	// The label shows the unit currently stored. Clicking it reaches the
            	// setting_temp_metrics case in onClick.
            	int stringId = model.settings().useCelcius() ? R.string.display_unit_celcius : R.string.display_unit_fahrenheit;
            	tview.setText(getString(stringId)); 
            	tview.setOnClickListener(this);
            }
            
            
            {    	
            	TextView tview = (TextView)mView.findViewById(R.id.setting_wind_metrics);
                String windUnit = Wind.label(model.activity(), model.settings().windUnit());
                // The combined string passes through Html.fromHtml, so any markup in the wind
                // string or the unit label is rendered rather than shown as text.
                tview.setText(Html.fromHtml(getString(R.string.wind)+": "+windUnit)); 
                tview.setOnClickListener(this);
            }
            
            
            
            {    	
            	TextView tview = (TextView)mView.findViewById(R.id.setting_pinyin);
            	// The pinyin row only makes sense for a city with a native name. Otherwise it is
            	// hidden, and no click listener is attached.
            	if (model.settings().hasNativeName())
            	{
            		mView.findViewById(R.id.pinyinSettingLayout).setVisibility(View.VISIBLE);
            		// When usePinyin() is true, the display_city_hanzi string is chosen; when it
            		// is false, display_city_pinyin is chosen.
            		String mode = getString(model.settings().usePinyin() ? R.string.display_city_hanzi : R.string.display_city_pinyin);
	            	tview.setText(mode); 
	            	tview.setOnClickListener(this);
            	}
            	else
            	{
            		mView.findViewById(R.id.pinyinSettingLayout).setVisibility(View.GONE);
            	}
            }
            
        
            {    	
            	ToggleButton b = (ToggleButton) mView.findViewById(R.id.act_toggleAutolocate);
            	b.setOnClickListener(this);
            	b.setChecked(model.settings().useAutolocate());
            }
        

            
            // Notification settings, including the threshold, are offered only for the widget
            // view. The app view hides the whole block.
            if (model.isWidgetView())
            {
            	mView.findViewById(R.id.notificationSettingLayout).setVisibility(View.VISIBLE);

                ToggleButton b = (ToggleButton) mView.findViewById(R.id.act_toggleNotification);
                b.setOnClickListener(this);
                Boolean tState = model.settings().useNotification();
                b.setChecked(tState);
                XLog.nope();                
                
                
                // The threshold editor is visible only while notifications are on. onClick toggles
                // the same layout when the switch changes.
                mView.findViewById(R.id.notificationThresholdLayout).setVisibility(tState ? View.VISIBLE : View.GONE);
                EditText editor = (EditText) mView.findViewById(R.id.notificationThresholdEditbox);
                editor.setText(""+model.settings().notificationThreshold());
    	    	// The watcher parses the box on every edit. Text such as "" or "abc" throws
    	    	// NumberFormatException, which is swallowed and leaves the stored threshold
    	    	// unchanged, while "150" stores 150. The inequality check means that re-setting
    	    	// the same value on a later setupView call does not write it again.
    	    	editor.addTextChangedListener(new TextWatcher()
    	    	{
    				@Override
    				public void afterTextChanged(Editable s) 
    				{
    					try
    					{
    						String sv =  ((EditText) mView.findViewById(R.id.notificationThresholdEditbox)).getText().toString();
        					int iv = Integer.parseInt( sv );
        					
        					if(model.settings().notificationThreshold() != iv)
        					{
        						model.settings().setNotificationThreshold(iv);
        						XLog.nope();
        					}
    					}
    					catch(Exception e)
    					{}
    				}
    	    		
    				@Override
    				public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}
    	    		@Override
    	    		public void onTextChanged(CharSequence s, int start, int before, int count) {}
    			});
            }
            else
            {
            	mView.findViewById(R.id.notificationSettingLayout).setVisibility(View.GONE);
            }
        
        
        

            {
            	// The transparency slider appears only for a widget view on a device where
            	// Util.isMsPhone() is false.
            	if (! Util.isMsPhone() && model.isWidgetView())
            	{
            		mView.findViewById(R.id.transparencySettingLayout).setVisibility(View.VISIBLE);
            		SeekBar seekBar = (SeekBar)mView.findViewById(R.id.transparencyBar);
                	// Progress is set before the listener is attached, and onProgressChanged also
                	// ignores changes that do not come from the user, so this line does not write
                	// the setting back.
                	seekBar.setProgress(model.settings().transparency());
                	seekBar.setOnSeekBarChangeListener(this);
            	}
            	else
            	{
            		mView.findViewById(R.id.transparencySettingLayout).setVisibility(View.GONE);
            	}
            }
        
        
            setupGeolocView(mView);
        
		}
	}
	
	
	
	/**
	 * The geolocation info text is shown only when autolocation is on and a message results;
	 * otherwise the explanation view is shown instead.
	 */
	private void setupGeolocView(View view) 
	{
		TextView tview = (TextView) view.findViewById(R.id.act_geolocinfo);
		View    eview = view.findViewById(R.id.act_geolocexplain);  	    
		JSONObject aqi = model.settings().getAQI();
		
		String s = "";
		if (model.settings().useAutolocate()) 
		{
			// Starts from the "geoinfo" field of the cached AQI JSON. It stays empty when the JSON
			// is null, has no such field or the read fails.
			if(aqi != null && aqi.has("geoinfo"))
			{
				try {s=aqi.getString("geoinfo");} catch(Exception e) {}
			}
			
			try 
			{
				// geolocation state codes: 1 = timeout, 2 = no provider, 3 = resolution ongoing
				int id = model.settings().getGeoInfoErrorStringID();
				// A recognised state code replaces the geoinfo text with the matching localized
				// message. Any other code keeps whatever geoinfo gave.
				if (id == 2) 
				{
					s = getString(R.string.geoloc_error_noprovider);
				} 
				else if (id == 1)
				{
					s = getString(R.string.geoloc_error_timeout);
				}				
				else if (id == 3)
				{
					s = getString(R.string.geoloc_resolution_ongoing);
				}
			}
			catch(Exception e)
			{}
		}

		// Empty text, including the case where autolocation is off, and the placeholder "-" both
		// count as nothing to show, so the explanation view appears instead.
		if( s.length() == 0 || s.compareTo("-") == 0 )
		{
			tview.setVisibility(View.GONE);
			eview.setVisibility(View.VISIBLE);
		}
		else
		{
			tview.setText(Html.fromHtml(s));
			tview.setVisibility(View.VISIBLE);
			eview.setVisibility(View.GONE);
		}		
	}
	
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{	
		// Only user drags are stored, so the programmatic setProgress in setupView does not write
		// the setting.
		if (fromUser)
		{
			XLog.nope();
			model.settings().setTransparency(seekBar.getProgress());
			mSettingsUpdated = true;			
		}
	}
	
	
	@Override
	public void onClick(View v)
	{
		XLog.nope();
		switch(v.getId())
		{
			case R.id.act_viewgraph:
				trackClickEvent("webgraph");
				model.launchBrowser(model.settings().getCityCanonicalURL(),true);
				break;
			
			case R.id.act_viewmap:
				trackClickEvent("webmap");
				String feedurl;
				feedurl = model.settings().getCityCanonicalURL();
				
				// When there is no canonical URL, a map URL is built from the URL-encoded city
				// name. When there is one, its "/city/" path segment is swapped for "/map/", so a
				// city page link opens the matching map page.
				if (feedurl == null)
				{
					feedurl = "http://airdata.example/?map&city="+Util.urlEncode(model.urlname());
				}
				if (feedurl.contains("/city/"))
				{
					feedurl = feedurl.replace("/city/", "/map/");
				}				
				model.launchBrowser(feedurl,true);
				break;
				
			case R.id.act_selectcity:
				Intent intent = new Intent(getActivity(), CitySelectionActivity.class);
				// The widget id and the pinyin flag go to the selection activity. Any result with
				// a "cityID" extra is handled in onActivityResult, which does not check the
				// request code.
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, model.id());
				intent.putExtra("pinyin", model.settings().usePinyin());
				
				startActivityForResult(intent,0);			
				break;
				
			case R.id.act_about :				
				Intent intent2Info = new Intent(getActivity(), InfoActivity.class);
				startActivity(intent2Info);
				// The hosting activity is finished when the model belongs to an id other than
				// MainActivity.widgetID.
				if (model.id() != MainActivity.widgetID)
				{
					getActivity().finish();
				}				
				break;
				
            case R.id.act_contact:
            	trackClickEvent("contact");
            	model.launchBrowser("http://airdata.example/feedback/", true);
            	break;
            
            case R.id.act_reload:
            	model.reloadAqiForegroundAndGotoFirstPage();
            	break;
            	
            case R.id.setting_temp_metrics:
            	// Each of the three display toggles follows the same order: change the stored
            	// value, rebuild the labels, then redraw the widget and the other views so they
            	// all show the new unit.
            	model.settings().toogleTemperatureUnit();	
            	setupView();	
            	v.invalidate();
            	model.refreshWidgetView();
            	model.refreshAllViews();
            	break;
            	
            	
            case R.id.setting_wind_metrics:
            	model.settings().toogleWindUnit();
            	setupView();
            	v.invalidate();
            	model.refreshWidgetView();
            	model.refreshAllViews();
            	break;
            	
            	
            case R.id.setting_pinyin:
            	model.settings().tooglePinyinUsage();
            	setupView();
            	v.invalidate();
            	model.refreshWidgetView();
            	model.refreshAllViews();
            	break;
				
				
			case R.id.act_toggleAutolocate:
				{
					// By the time onClick runs, the ToggleButton has already flipped, so
					// isChecked() gives the new state chosen by the user.
					ToggleButton b = (ToggleButton) getActivity().findViewById(R.id.act_toggleAutolocate);   	        	
		        	Boolean tState = b.isChecked();		
		        	    			
		        	model.settings().setAutolocate(tState);	
		        	setupView();
		        	if (tState)
		        	{
		        		// Data is reloaded only when autolocation is switched on. Switching it off
		        		// just redraws the views with the existing data.
		        		model.reloadAqiSilent();
		        	}	                							
		        	model.refreshAllViews();
				}
				break;

				
			case R.id.act_toggleNotification:
				{			
					ToggleButton b = (ToggleButton) getActivity().findViewById(R.id.act_toggleNotification);   	        	
		        	Boolean tState = b.isChecked();		        	    			
		        	model.settings().setNotification(tState);	
		        	// setupView is not rerun here; only the threshold row's visibility follows the
		        	// new switch state.
		        	mView.findViewById(R.id.notificationThresholdLayout).setVisibility(tState ? View.VISIBLE : View.GONE);
    				XLog.nope();
				}
				break;
	        	
	        	
	        case R.id.act_shareapp:
	        	trackClickEvent("shareapp");
	        	Intent sendIntent = new Intent();
	        	sendIntent.setAction(Intent.ACTION_SEND);
	        	sendIntent.putExtra(Intent.EXTRA_SUBJECT, model.activity().getString(R.string.act_share_gettheapp));
	        	sendIntent.putExtra(Intent.EXTRA_TEXT, "http://airdata.example/smartapp/");
	        	sendIntent.setType("text/plain");
	        	startActivity(Intent.createChooser(sendIntent , model.activity().getString(R.string.act_share)));  
	        	break;
	        	
	        	
	        case R.id.act_rate:
	        	try 
				{
					trackClickEvent("rate");
					// Opens the store page for this package. A device with no handler for the
					// market scheme throws ActivityNotFoundException, which is reported with a
					// toast.
					Uri uri = Uri.parse("market://details?id=" + model.activity().getPackageName());
		    	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		    	    startActivity(goToMarket);
					} 
				catch (ActivityNotFoundException e) 
				{	        	        
			    	Toast.makeText(model.activity(), "Couldn't launch the market", 2000).show();	        	    	
			    }
	        	break;
	        	
	        case R.id.infoversion:
	        	trackClickEvent("version");
	        	model.launchBrowser("http://airinfo.example/", true);
	        	break;
	        	
			default :
				XLog.nope();
		}
		XLog.nope();
	}
	
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}


	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}	
	
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		XLog.nope();
		// A cancelled selection, or one returning no "cityID", leaves the settings untouched.
		if (data != null && data.hasExtra("cityID"))
		{
			String cityID = data.getStringExtra("cityID");
			XLog.nope();
			// Stores the city id with its English and native names. The city key is stored only
			// when the result includes one.
			AqiSettings.setCity(getActivity(), model.id(), cityID, data.getStringExtra("cityNameEn"), data.getStringExtra("cityNameNa"));
			
			if(data.hasExtra("cityKey"))
			{
				String key = data.getStringExtra("cityKey");
				XLog.nope();
				AqiSettings.setCityKey(getActivity(), model.id(), key);
			}
			else
			{
				XLog.nope();
			}
			XLog.nope();
			// Settings are reloaded before the foreground AQI reload so the model fetches data for
			// the newly stored city.
			model.reloadSettings();
			XLog.nope();
			model.reloadAqiForegroundAndGotoFirstPage();
		}
		XLog.nope();
	}
	
	
	@Override
	public String getFragmentName()
	{
		// Fixed name that identifies this fragment.
		return "Settings";
	}
}

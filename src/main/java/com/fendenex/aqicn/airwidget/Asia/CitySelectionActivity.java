/*
 * Lets the user pick a city or station from a navigable list and returns the choice to the caller
 * as an activity result. A ListNavigator holds the current list level, and each change to it is
 * followed by showList, which rebuilds the adapter and search bar from the navigator's top list.
 * Typing in the search field starts CityOnlineSearchService, and creation starts
 * CityAutolocateService; both answer by broadcast, which the inner Receiver turns into navigator
 * updates while the activity is started. Picking a leaf entry, or the nearest-station shortcut in
 * the configure flow, sets the result and finishes.
 */
package com.fendenex.aqicn.airwidget.Asia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.CityRecord;
import com.fendenex.aqicn.airwidget.services.CityAutolocateService;
import com.fendenex.aqicn.airwidget.services.CityOnlineSearchService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CitySelectionActivity 
extends 	Activity 
implements 	AdapterView.OnItemClickListener
{
	public static final String TAG = "[CitySelectionActivity] ";
	private boolean 			mUsePinyin;
	/**
	 * Set when the caller passed the fromConfigureActivity extra; it enables the nearest-station
	 * shortcuts on the autolocate row and on back.
	 */
	private boolean				mFromConfigurateActivity = false;
	private Receiver 			mIntentReceiver;
	private ListNavigator 		mNavigator;	
	/**
	 * Created lazily on the first search-bar setup and kept across list rebuilds; cText inside it
	 * remembers the last text that was acted on.
	 */
	private TextWatcher 		mTextWatcher;
	
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	    try
	    {
	    	// Undoes the registration made in onStart, so broadcasts arriving while the activity
	    	// is stopped no longer reach the navigator; any exception here is ignored.
	    	unregisterReceiver (mIntentReceiver);
	    }
	    catch(Exception e)
	    {
	    	
	    }		
		
	}
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		// A fresh receiver on each start, registered for both search results and autolocation
		// updates; onReceive tells the two apart by action.
		mIntentReceiver = new Receiver();
		registerReceiver(mIntentReceiver, new IntentFilter("com.fendenex.aqicn.airwidget.intent.action.CITYSEARCHRESULT"));
		registerReceiver(mIntentReceiver, new IntentFilter("com.fendenex.aqicn.airwidget.intent.action.CITY_AUTOLOCATION_UPDATE"));
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults to true unless the caller passes a pinyin boolean extra; the value is handed on
		// to each new adapter.
		mUsePinyin	= true;	

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) 
		{
			if(extras.containsKey("pinyin"))
				mUsePinyin = extras.getBoolean ("pinyin");
			
			// Only the presence of the key matters; its value is never read.
			if(extras.containsKey("fromConfigureActivity"))
				mFromConfigurateActivity = true;
		}
		
		setContentView(R.layout.cityselection);
        // Must exist before showList, which reads the navigator's path and top list.
        mNavigator = new ListNavigator(this);
		
		showList();

		// Starts autolocation in the background with no UI; its answer arrives later as a
		// CITY_AUTOLOCATION_UPDATE broadcast handled by Receiver.
		silentlyGetClosestCity();
		
        		
	}

	
	private void silentlyGetClosestCity()
	{
		XLog.nope();
		Intent myIntent = new Intent(this, CityAutolocateService.class);
		startService(myIntent);		
	}
	
	private void initSearchBar(CitySelectionAdapter adapter, boolean show)
	{
		// Config search field
  		View inputSearchView = findViewById(R.id.citysearchdiv);
		// The whole search container is hidden when the navigator's current level has no search.
		inputSearchView.setVisibility( show ? View.VISIBLE : View.GONE);

		if(show)
		{
			EditText  inputSearch = (EditText) findViewById(R.id.citysearch);
			inputSearch.setVisibility( show ? View.VISIBLE : View.GONE);

			// text change event
			if(mTextWatcher == null)
				mTextWatcher =  new TextWatcher() 
								{
									String cText = "";
									@Override
									public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) 
									{ 
																			
									}

									@Override
									public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) 
									{

									}

									@Override
									public void afterTextChanged(Editable edit) 
									{
										String   s = edit.toString();
										
										XLog.nope();
										
										// Work happens only when the text really changes; setting
										// the same text again leaves cText equal and does nothing.
										if(cText.compareTo(s) != 0)
										{
											String ss = edit.toString();
											boolean hasSS = ss != null && ss.length() != 0;
											cText = ss;
										
											// The navigator learns whether the field is non-empty
											// before the list is rebuilt; an emptied field
											// rebuilds the list without starting a search.
											mNavigator.onCitySearchEvent( hasSS );
											showList();
										
											if(hasSS)
											{
												// The online search answers later with a
												// CITYSEARCHRESULT broadcast, which Receiver passes
												// to the navigator.
												Intent myIntent = new Intent(CitySelectionActivity.this, CityOnlineSearchService.class);
												myIntent.putExtra("search", ss);
												startService(myIntent);
											}
										}							
									}
					
								};
					
			inputSearch.addTextChangedListener(mTextWatcher);		
		}
	}
	
	private void initListAdapater(ArrayList<CityRecord> list)
	{
		// A new adapter is built on each call from the navigator's top list, so the ListView
		// always shows the current level.
		CitySelectionAdapter adapter = new CitySelectionAdapter( this,  android.R.layout.simple_list_item_2, list, mUsePinyin );
		ListView listView = (ListView) findViewById(R.id.citylist);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
			
		// The search bar follows hasSearch of the level just shown.
		initSearchBar(adapter, mNavigator.hasSearch());
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{	
			XLog.nope();
    		// If the navigator can step back a level, the list is redrawn and false is returned,
    		// so the key never reaches super and the activity stays open.
    		if( mNavigator.backstep() )
    		{
    			showList();
    			return false;
    		}
    		else
    		{	
    			// At the root level in the configure flow, back selects entry 0 when the
    			// nearest-station list is showing, so the caller still gets a result; errors are
    			// swallowed and back continues normally.
    			if(mFromConfigurateActivity)
    			{
    				XLog.nope();
    				try
    				{
	    				boolean isNearList = mNavigator.istNearestStationList();
	    				if( isNearList )
	    				{
	    					XLog.nope();
	        				selectItem(0);
	    				}
	    				else
	    					XLog.nope();
    				}
    				catch (Exception e)
    				{
    					XLog.nope();
    				}
    			}
    			else
    				XLog.nope();
    		}
		} 
		// Default handling finishes the activity, carrying any result that selectItem set just
		// above.
		return super.onKeyDown(keyCode, event);
	}
	
	private void showList()
	{
		setTitle (getString(R.string.act_selectcity) + ": " + mNavigator.path());
		initListAdapater( mNavigator.top() );		
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
		// hide soft keyboard
		InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE); 
		// Hides the soft keyboard that the search field may have opened before acting on the tap.
		inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);				
		
		if(mNavigator.getListEntryType( position ) == CityRecord.entryType.tAutolocate)
		{
			LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean bgps = locManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
			
			XLog.nope();
			
			List<String> providers = locManager.getProviders( true );
	        for (String provider : providers) 
	        {
    			XLog.nope();
			}

			// If it is from the configure activity and GPS is enabled, then select nearest station
			if( mFromConfigurateActivity && bgps  )
			{
				selectNearestStationItem();
				finish();
			}
			else  // otherwise locate the nearest cities
			{
				// The NearestCities result of this activity is handled in onActivityResult.
				Intent myIntent = new Intent(this, CityAutolocateActivity.class);
	        	startActivityForResult(myIntent, 0);	
			}
		}
		else
		{
			// selectEntry returns true when the position opens a deeper level, which is then
			// drawn; false means a leaf, whose data becomes the result.
			if( mNavigator.selectEntry(position) )
			{
				XLog.nope();
				showList();
			}
			else
			{
				selectItem(position);
				finish();
			}
		}
	
	}

	/**
	 * Entries with an n field hold both names in one string split on '/': "Beijing/Peking" gives
	 * cityNameEn Beijing and cityNameNa Peking, a name without '/' leaves the native name empty,
	 * and jsonKey stays empty with no cityKey. Other entries use nlo, nna and key, and key goes
	 * into both cityKey and jsonKey.
	 */
	private void selectItem(long id)
	{
		Intent intent = new Intent();
		
		String url = mNavigator.getEntry(id, "u");
		String key = "";
		String nen = "";
		String ncn = "";

		String n = mNavigator.getEntry(id, "n");
		if( n  != null)
		{
			String p[] = n.split("/");
			nen = p[0];
			ncn = p.length> 1 ? p[1] : "";
		}
		else
		{
			nen = mNavigator.getEntry(id, "nlo");
			ncn = mNavigator.getEntry(id, "nna");
			key = mNavigator.getEntry(id, "key" );	
			
			intent.putExtra( "cityKey", key );
			
		}
	
		XLog.nope();
		
		intent.putExtra( "cityID", url );
		intent.putExtra( "jsonKey", key );
		intent.putExtra( "cityNameEn",  nen);
		intent.putExtra( "cityNameNa",  ncn);
		
		// Only sets the result; each caller finishes the activity itself.
		setResult( Activity.RESULT_OK, intent);
	}
	
	private void selectNearestStationItem()
	{
		Intent intent = new Intent();
		// Carries only this flag and no cityID, so ConfigureActivityLarge takes its
		// nearest-station branch.
		intent.putExtra("selectNearestStation", true);
		setResult( Activity.RESULT_OK, intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) 
		{
			try
			{
				String jstations = data.getStringExtra( "NearestCities" );
				// Expects NearestCities to be a JSON object whose d array lists stations; a
				// missing extra or bad JSON is caught and the list stays as it was.
				JSONArray stationsJSON = new JSONObject(jstations).getJSONArray("d");
				mNavigator.showNearestCities( JsonNavigator.createNearestCities(stationsJSON) );				
				
				showList();
			}
			catch(Exception e)
			{
				XLog.nope();
			}

		}
	}
    
    private class Receiver extends BroadcastReceiver 
    {
        @Override       
        public void onReceive(Context context, Intent intent) 
        {
        	XLog.nope();
        	
            if ("com.fendenex.aqicn.airwidget.intent.action.CITY_AUTOLOCATION_UPDATE".equals(intent.getAction())) 
            {
                try 
                {           
                      
                    String data = intent.getStringExtra("result");
                    JSONObject jraw	= new JSONObject( data );
                  	JSONArray stations = jraw.getJSONArray("d");
                  	
                  	// The autolocation answer's d array goes to the navigator as nearest-city
                  	// info, and the list is redrawn at once.
                  	mNavigator.showNearestCityInfo(stations);
                  	showList();

                } 
                catch (Exception e) 
                {
                	XLog.nope();
                }
            }
            else if ("com.fendenex.aqicn.airwidget.intent.action.CITYSEARCHRESULT".equals(intent.getAction())) 
            {          
            	try 
                {           
                    // informative selects between showing the stations as a nearest-city list and
                    // as plain search results.
                    boolean informative = intent.getBooleanExtra("informative", false);
                             
                    String data = intent.getStringExtra("result");
                    JSONObject jraw	= new JSONObject( data );
                    JSONArray stations = jraw.getJSONArray("d");
              	
                    if(informative)
                    {
                    	mNavigator.showNearestCities( JsonNavigator.createNearestCities(stations) );
                    }
                    else
                    	mNavigator.showCitySearchResult(stations);
                } 
                catch (Exception e) 
                {
                	// On any failure the navigator records a search error; showList below runs
                	// either way so the list reflects the outcome.
                	mNavigator.onCitySearchError();
                	XLog.nope();
                }
            	
            	showList();
            } 
            XLog.nope();
        }
    }

}

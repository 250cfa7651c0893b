/*
 * Hosts a swipeable set of air-quality pages for one widget, whose ID comes from the launching
 * intent. initialize loads that widget's settings, schedules a silent reload when data is stale
 * and registers a receiver. The receiver listens for data-updated and go-to-main-view broadcasts,
 * then rebuilds the pager and title from the refreshed settings. The pager adapter maps each
 * visible page index onto one of six fixed sections, and the layout depends on whether forecast
 * data exists and whether any data exists. onPause saves the current page with a timestamp, and
 * onResume restores it if the pause was short.
 */
package com.fendenex.aqicn.airwidget.views;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.fendenex.aqicn.airwidget.Asia.AirQualityApplication;
import com.fendenex.aqicn.airwidget.Asia.CityAirWidget;
import com.fendenex.aqicn.airwidget.Asia.CityShareActivity;
import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.common.i18n;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.views.fragments.ExplanationsFragment;
import com.fendenex.aqicn.airwidget.views.fragments.ForecastFragment;
import com.fendenex.aqicn.airwidget.views.fragments.MapViewFragment;
import com.fendenex.aqicn.airwidget.views.fragments.NearestStationsFragment;
import com.fendenex.aqicn.airwidget.views.fragments.PollutantGraphFragment;
import com.fendenex.aqicn.airwidget.views.fragments.RefreshableFragment;
import com.fendenex.aqicn.airwidget.views.fragments.SettingsFragment;
import com.fendenex.aqicn.airwidget.views.subviews.ViewPager;
import com.fendenex.aqicn.airwidget.views.widget.WidgetDisp;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tabbed activity showing the AQI views of one widget.
 */
public class AppViewActivity extends FragmentActivity implements ActionBar.TabListener {

	/**
	 * Runs on every registered broadcast and branches on the intent action; both actions are
	 * checked independently, so one intent could match at most one branch.
	 */
	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			XLog.nope();
			
			// Any exception, including a null action, is caught and logged, so onReceive never
			// propagates a failure.
			try {
				if (intent.getAction().compareTo("com.fendenex.aqicn.airwidget.intent.action.Asia.AQI_GOTO_MAIN_VIEW") == 0) {
					XLog.nope();
					
					try {
						// Page index 1 maps to the real-time section in all three layouts, so this
						// always lands on Current data.
						mViewPager.setCurrentItem(1);
					} catch(Exception ex) {}
					
					final Context ctx = context;
					
					// Show the loading spinner after a short delay
					Handler handler = new Handler();
					// The delayed runnable uses the receiver's context, captured as ctx, to send
					// the spinner broadcast 50 ms later.
					handler.postDelayed(new Runnable() {
						 @Override
						 public void run() {
							XLog.nope();
							
							// Notify to show the loading spinner
							Intent intent = new Intent();
		                	intent.setAction("com.fendenex.aqicn.airwidget.intent.action.Asia.AQI_SHOW_LOADING_SPINNER");
		                	ctx.sendBroadcast(intent);
						 }
					}, 50);
				}
				
				// A data-updated broadcast may carry "loadedOk" and "reloadMode"; without
				// "loadedOk" only the settings, pages and title are refreshed and the failure flag
				// keeps its previous value.
				if (intent.getAction().compareTo("com.fendenex.aqicn.airwidget.intent.action.Asia.AQIUPDATED") == 0) {
					XLog.nope();
					
					// Refresh the settings
					mSettings = AqiSettings.create(context, mWidgetID);
					
					XLog.nope();
					
					// The failure flag is set first, so the rebuilt pages see this load's result.
					if (intent.hasExtra("loadedOk"))
						mIsAqiDataLoadingFailed = !intent.getBooleanExtra("loadedOk", true);
					
					// Refresh all the view
					setupFragementView();
					setupView();
					
					if (intent.hasExtra("loadedOk")) {
						boolean loadingOk = intent.getBooleanExtra("loadedOk", true);
												
						if (loadingOk) {
							XLog.nope();
							
							if (intent.hasExtra("reloadMode")) {
								WidgetDisp.reloadMode mode = 
										WidgetDisp.reloadMode.fromInteger(intent.getIntExtra("reloadMode", 0));
								
								// Only the two go-to-main-view reload modes move the pager; other
								// modes leave the user on their current page.
								if (mode == WidgetDisp.reloadMode.tGoToMainView || mode == WidgetDisp.reloadMode.tGeolocateAndGoToMainView) {
									mViewPager.setCurrentItem(1);
								}
							}
						} else if (mActivityVisible) {
							XLog.nope();
							
							// The error toast is shown only while the activity is visible, tracked
							// by mActivityVisible through onStart, onResume, onPause and onStop.
							CharSequence text = AppViewActivity.this.getString(R.string.error_loading_toast);
							int duration = Toast.LENGTH_SHORT;
		
							Toast toast = Toast.makeText(AppViewActivity.this, text, duration);
							toast.show();			
							
							setupFragementView();
							
						} else {
							XLog.nope();
						}
					}
				}
			} catch(Exception ex) { XLog.nope(); }
			
			XLog.nope();
		}
	}
	
	/**
	 * Every page is recreated on each data change because getItemPosition reports POSITION_NONE,
	 * so fragments pick up new settings and the failure flag.
	 */
	private class AppSectionsPagerAdapter extends FragmentStatePagerAdapter {

		public AppSectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		/**
		 * Set by setupFragementView from the settings; it selects the six-page layout when no-data
		 * mode is off.
		 */
		public boolean mHasWeatherForecastTab = false;
		
		public void setWeatherForecastEnabled(boolean enable) {
			mHasWeatherForecastTab = enable;
		}
		
		/**
		 * When true, it overrides the forecast flag and selects the three-page layout.
		 */
		public boolean mHasNoDataAvailable = false;
		
		public void setNoDataAvailable(boolean enable) {
			mHasNoDataAvailable = enable;
		}
		
		/**
		 * POSITION_NONE makes notifyDataSetChanged discard and rebuild every fragment rather than
		 * keep stale ones.
		 */
		@Override
		public int getItemPosition(Object object) {
		    return POSITION_NONE;
		}
		
		/**
		 * Converts a pager index into a section number from 0 to 5, where 0 is map, 1 is current,
		 * 2 is forecast, 3 is nearest, 4 is settings and 5 is explanations. For example, with no
		 * forecast, index 2 becomes 3 (nearest); with no data, index 0 becomes 5 (explanations).
		 * Indexes past the table fall back to 1.
		 */
		private int getPosition(int position) {
			if (mHasNoDataAvailable) {
				int[] map = {5, 1, 4};
				return (position < map.length ? map[position] : 1);
			} else {
				if (!mHasWeatherForecastTab) {
					// Map, Current, Nearby-stations, Settings, Explanations
					int[] map = {0, 1, 3, 4, 5};
					return (position < map.length ? map[position] : 1);
				} else {
					// Map, Current, Forecast, Nearby-stations, Settings, Explanations
					return position;
				}
			}
		}

		/**
		 * Builds the fragment for the mapped section; only the real-time page receives the
		 * load-failure flag, captured at creation time.
		 */
		@Override
		public Fragment getItem(int i) {
			RefreshableFragment fragment = null;
			
			i = getPosition(i);
			
			switch (i) {
			case 0:
				// Map
				fragment = MapViewFragment.newInstance(mWidgetID, i);	
				break;
			case 1:
				// Real time data
				fragment = PollutantGraphFragment.newInstance(mWidgetID, mIsAqiDataLoadingFailed);
				break;
			case 2:			
				fragment = ForecastFragment.newInstance(mWidgetID);
				break;
			case 3:				
				fragment = NearestStationsFragment.newInstance(mWidgetID);
				break;
			case 4:				
				// Settings including the widget preview
				fragment = SettingsFragment.newInstance(mWidgetID);				
				break;
			case 5:				
				// Explanations
				fragment = ExplanationsFragment.newInstance(mWidgetID);
				break;
			}

			return fragment;
		}

		/**
		 * With no data there are 3 pages, without a forecast 5, and with a forecast 6, matching
		 * the lengths of getPosition's tables.
		 */
		@Override
		public int getCount() {
			if (mHasNoDataAvailable)
				return 3;

			return 5 + ((mHasWeatherForecastTab) ? 1 : 0);
		}

		/**
		 * The "!" default is never returned, because getPosition only yields sections 0 to 5.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			String tabTitle = "!";
			
			switch (getPosition(position)) {
			case 0:
				tabTitle = AppViewActivity.this.getString(R.string.tab_map); 
				break;
			case 1:
				tabTitle = AppViewActivity.this.getString(R.string.tab_current); 
				break;
			case 2:
				tabTitle = AppViewActivity.this.getString(R.string.tab_forecast); 
				break;
			case 3:
				tabTitle = AppViewActivity.this.getString(R.string.tab_nearest); 
				break;
			case 4:
				tabTitle = AppViewActivity.this.getString(R.string.tab_settings);
				break;
			case 5:
				tabTitle = AppViewActivity.this.getString(R.string.tab_about);
				break;
			}
			return tabTitle;
		}
		
		/**
		 * Returns a short section label that onPageSelected sends as the analytics event name.
		 */
		public String getFragmentName(int position) {
			String name = "!";
			switch (getPosition(position)) {
			case 0:
				name = "map";
				break;
			case 1:
				name = "now";
				break;
			case 2:				
				name = "forecast";
				break;
			case 3:				
				name = "nearest";
				break;
			case 4:				
				name = "settings";		
				break;
			case 5:				
				name = "about";
				break;
			}
			return name;
		}
	}

	AppSectionsPagerAdapter mAppSectionsPagerAdapter;

	/**
	 * A project ViewPager subclass, cast from the layout's pager view.
	 */
	ViewPager mViewPager;

	/**
	 * Kept non-null while registered; onStop resets it to null so initialize registers a new
	 * receiver on the next resume.
	 */
	private Receiver intentReceiver = null;
		
	private boolean mActivityVisible = true;

	private AqiSettings mSettings;
	
	/**
	 * Comes from the "cityID" extra, defaulting to -1 when that key is absent, and keeps its
	 * previous value when the intent has no extras.
	 */
	private int mWidgetID;
			
	@Override 
	public void onStop() { 
	  super.onStop(); 	  
	  XLog.nope();

	  mActivityVisible = false;
	  
	  // Asks the widget to refresh whenever the activity leaves the screen.
	  CityAirWidget.sendRefreshEvent(this, mWidgetID, "com.fendenex.aqicn.airwidget.intent.action.REFRESH");

	  // Unregistration failures are only logged; intentReceiver is cleared only after a successful
	  // unregister.
	  try {
		  unregisterReceiver(intentReceiver);
		  intentReceiver = null;
	  } catch(Exception ex) {
		  XLog.nope();
	  }
	  
	  EasyTracker.getInstance(this).activityStop(this);
	  
	  XLog.nope();
	}
	
	@Override 
	public void onStart() { 
	  super.onStart(); 
	  
	  mActivityVisible = true; 
	  
	  EasyTracker.getInstance(this).activityStart(this);
	  
	  XLog.nope();
	} 
	
	/**
	 * initialize runs again here, so the settings and receiver are refreshed after returning from
	 * the background; the saved page is then restored.
	 */
	@Override
	protected void onResume() {		
		mActivityVisible = true;
		
		super.onResume();
		
		XLog.nope();
		
		initialize();
		
		loadPausedTimeState();
	}
	
	/**
	 * The page index saved here is a pager position, so on restore it is read against whatever
	 * layout is current at that time.
	 */
	@Override
	protected void onPause() {
		mActivityVisible = false;
		
		XLog.nope();
		
		super.onPause();
		
		// Save the pause time and the current page
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putLong(PREFS_PAUSE_TIME, Calendar.getInstance().getTime().getTime());
		editor.putInt(PREFS_CURRENT_FRAGMENT, mViewPager.getCurrentItem());		
		editor.commit();				
	}

	/**
	 * initialize must run before initTab, because setupFragementView and setupView read mSettings.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appview);
		
		XLog.nope();
		
		this.initialize();
		
		initTab();	
		
		setupView();		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.appview, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		switch (item.getItemId()) {
		case R.id.action_settings: {
			EasyTracker.getInstance(this).send(MapBuilder.createEvent("click", "settings", null, null).build());			
			// With a forecast, page 4 is identity-mapped to settings; without one, page 3 maps to
			// section 4, which is settings.
			mViewPager.setCurrentItem(mAppSectionsPagerAdapter.mHasWeatherForecastTab ? 4 : 3);
		} break;
		case R.id.action_refresh: {
			EasyTracker.getInstance(this).send(MapBuilder.createEvent("click", "refresh", null, null).build());
			AppModel appModel = new AppModel(this, mWidgetID);
			appModel.reloadAqiForegroundAndGotoFirstPage();
		} break;
		case R.id.action_geolocate: {
			EasyTracker.getInstance(this).send(MapBuilder.createEvent("click", "geolocate", null, null).build());			
			AppModel appModel = new AppModel(this, mWidgetID);
			appModel.geolocateAqiForegroundAndGotoFirstPage();
		} break;
		// The share activity always gets the web widget URL; tweet text is added only when the
		// city has a canonical name.
		case R.id.action_share: {
			EasyTracker.getInstance(this).send(MapBuilder.createEvent("click", "share2", null, null).build());			
			Intent intent = new Intent(this, CityShareActivity.class);
			intent.putExtra("url", mSettings.getWebWidgetURL());
			
			String cityCanonicalName = mSettings.getCityCanonicalName();
			if (cityCanonicalName != null) {
				String textToTweet = "http://aqicn.org/city/" + cityCanonicalName + "/";
				intent.putExtra("txt", textToTweet);
			}

			startActivityForResult(intent, 0); 
		} break;
		}

		return true;
	}

	private void setupView() {
		this.setTitle(i18n.getCityAqiTitle(this, mSettings));
	}	
	
	public static final String PREFS_NAME = "com.fendenex.aqicn.appview.prefs";
	public static final String PREFS_PAUSE_TIME = "pauseTime";
	public static final String PREFS_CURRENT_FRAGMENT = "currentFragment";

	private SharedPreferences mPrefs = null;
	
	private boolean mIsAqiDataLoadingFailed = false;
	
	/**
	 * Because both onCreate and onResume call this, the null check on intentReceiver prevents the
	 * receiver from being registered twice.
	 */
	private void initialize() {
		setResult(RESULT_OK);
		
		Intent intent = getIntent();
		
		XLog.nope();
		
		Bundle extras = intent.getExtras();
		if(extras != null) {
			mWidgetID = extras.getInt("cityID", -1);

			XLog.nope();
		} else {
			XLog.nope();
		}
		
		// Settings are rebuilt from storage for the current widget ID on every call.
		mPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		mSettings = AqiSettings.create(this, mWidgetID);
		
		// Reload the data if needed
		try {
			long lastUpdateTime = mSettings.getUpdateTime();
			// More than 60000 ms (one minute) since the last update triggers a reload; for
			// example, data updated 90 s ago reloads, while data updated 30 s ago does not. Errors
			// reading the update time skip the reload silently.
			if (Calendar.getInstance().getTime().getTime() - lastUpdateTime > 60000) {
				// Silently reload the AQI after a short delay
				final Timer timer = new Timer();
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						XLog.nope();
						
						WidgetDisp.reloadAqi(AppViewActivity.this, mWidgetID, WidgetDisp.reloadMode.tSilent);
						timer.cancel();
					}
				};
				// The one-shot Timer fires after 5 ms on its own thread, then cancels itself,
				// which ends that thread.
				timer.schedule(timerTask, 5);
			}
		} catch(Exception ex) {
		}
		
		// The result carries the widget ID under the standard app-widget extra, replacing the bare
		// RESULT_OK set at the start of the method.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetID);
		setResult(RESULT_OK, resultValue);
		
		if (intentReceiver == null) {
			intentReceiver =  new Receiver();
			registerReceiver(intentReceiver,new IntentFilter("com.fendenex.aqicn.airwidget.intent.action.Asia.AQIUPDATED"));
			registerReceiver(intentReceiver,new IntentFilter("com.fendenex.aqicn.airwidget.intent.action.Asia.AQI_GOTO_MAIN_VIEW"));
		}				
	}
	
	/**
	 * Wires the pager to the action bar, adds one tab per page counted at this moment, starts on
	 * page 1, and then applies the real layout flags.
	 */
	private void initTab() {
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// Setup the view pager and its listener
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Each page change is broadcast with its index so other components can track the visible
		// page.
		mViewPager.setOnPageChangeListener(new android.support.v4.view.ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			    XLog.nope();
			    
			    Intent intent = new Intent();
                intent.setAction("com.fendenex.aqicn.airwidget.intent.action.FRAGMENTNAVIGATION");
                intent.putExtra("position", position);
                AppViewActivity.this.sendBroadcast(intent);

                // Analytics failures, such as an application object of another type, are swallowed
                // so navigation is unaffected.
                try {
    				AirQualityApplication application = (AirQualityApplication)getApplication();
    				Tracker tracker = application.tracker();
    				
    				String fragmentName = mAppSectionsPagerAdapter.getFragmentName(position);
    				tracker.send(MapBuilder.createEvent("view", fragmentName, null, null).build());    				
    			} catch(Exception ex) {	}
			}
		});

		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(
				getSupportFragmentManager());
		mViewPager.setAdapter(mAppSectionsPagerAdapter);

		ActionBar actionBar = getActionBar();
		for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
			getActionBar().addTab(
					actionBar.newTab().setText(mAppSectionsPagerAdapter.getPageTitle(i))
							.setTabListener(this));
		}
		
		mViewPager.setCurrentItem(1);
		
		setupFragementView();		
	}

	/**
	 * With null settings, forecast is treated as off and no-data as on, which gives the three-page
	 * layout.
	 */
	private void setupFragementView() {
		boolean hasWeatherForecast = false;
		if (mSettings != null) {
			hasWeatherForecast = mSettings.hasWeatherForecast();
		}
		
		mAppSectionsPagerAdapter.setWeatherForecastEnabled(hasWeatherForecast);
		
		boolean isNoDataAvailable = true;
		if (mSettings != null) {
			isNoDataAvailable =  mSettings.hasDataAvailable() == false;
		}
		
		mAppSectionsPagerAdapter.setNoDataAvailable(isNoDataAvailable);
		
		// Invalidate the fragments to reflect the new tabs
		mAppSectionsPagerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Restores the saved page only when the pause ended at most 30000 ms ago. A resume 20 s after
	 * pausing returns to the saved page; one after 45 s, or with no saved time (0), goes to page
	 * 1.
	 */
	private void loadPausedTimeState() {
		long lastStoredPause = mPrefs.getLong(PREFS_PAUSE_TIME, 0);
		long currentTime = Calendar.getInstance().getTime().getTime();
		if (lastStoredPause != 0 && (currentTime - lastStoredPause) <= 30000) {
			int currentFragment = mPrefs.getInt(PREFS_CURRENT_FRAGMENT, 1);
			
			XLog.nope();
			
			mViewPager.setCurrentItem(currentFragment);
			
			// Repeats the navigation broadcast that onPageSelected sends, so listeners learn the
			// restored position.
			Intent intent = new Intent();
			intent.setAction("com.fendenex.aqicn.airwidget.intent.action.FRAGMENTNAVIGATION");
            intent.putExtra("position", currentFragment);
            this.sendBroadcast(intent);
		} else {
			XLog.nope();
			
			mViewPager.setCurrentItem(1);
		} 
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}

	/**
	 * Tab positions map one-to-one onto pager indexes.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}
}

/*
 * Shows an osmdroid map of station markers with optional ads and an HTML info strip, and keeps the
 * map position between sessions. onCreateView restores zoom and scroll from private
 * SharedPreferences and builds MapMarkers from the "nearest" array of the stored AQI data; onPause
 * writes the position back. Scrolls and zooms, debounced by 100 ms, ask the markers to update for
 * the visible box. onMapMarkerLoaded parses returned JSON text into markers and may enable the ad
 * or info strip. Marker updates requested while the fragment is hidden are deferred and run when
 * onFragmentNavigation reports it shown.
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.views.map.MapMarkers;
import com.fendenex.aqicn.airwidget.views.map.MapSortedOverlay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.views.MapView;

public class MapViewFragment extends RefreshableFragment  {

	private final String TAG = "[MapView] ";
	private MapMarkers mMarkers = null;
	
	private SharedPreferences mPrefs = null;
	private MapView mMapView = null;
	private View mView = null;
	
	private MapSortedOverlay mMapIconOverlay = null;
	
	/**
	 * True only while the fragment is shown. It is set solely by onFragmentNavigation, so it
	 * starts false and updates wait until the first navigation to this page.
	 */
	private boolean mFramgentShown = false;
	/**
	 * Remembers that an update was requested while hidden, so it runs once when the fragment is
	 * shown.
	 */
	private boolean mPendingMarkerUpdate = false;
	private AppModel model = null;
	
	public static final String PREFS_NAME = "com.fendenex.aqicn.osm.prefs";
    public static final String PREFS_SCROLL_X = "scrollX";
    public static final String PREFS_SCROLL_Y = "scrollY";
    public static final String PREFS_ZOOM_LEVEL = "zoomLevel";
	
	public MapViewFragment() {
		model = null;
	}
	
	@Override
	public AppModel getModel() { 
		return model; 
	}
	
	/**
	 * Unlike the other fragments, this one also stores "position", which onCreate passes to
	 * setPosition.
	 */
	public static final MapViewFragment newInstance(int widgetID, int position)
	{
		MapViewFragment f = new MapViewFragment();
	    Bundle bundle = new Bundle(1);
	    bundle.putInt("widgetID", widgetID);
	    bundle.putInt("position", position);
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
		
    	View rootView = inflater.inflate(R.layout.fragment_map_view, container, false);
    	mView = rootView;
    	mMapView = (MapView)rootView.findViewById(R.id.mapview);	
		
    	// setupMapView must run first because it creates mPrefs and the icon overlay that
    	// addMarkers and onPause use. Passing false builds markers without zooming to their
    	// bounds, so the restored position is kept.
    	setupMapView();
    	addMarkers(false);
		
    	return rootView;
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
	@Override
    public void onPause(){
    	//Save zoom level and restore it at startup
    	SharedPreferences.Editor editor = mPrefs.edit();
    	// The position is stored as the map's scroll offsets plus its zoom level, which
    	// setupMapView reads back.
    	editor.putInt(PREFS_SCROLL_X, mMapView.getScrollX());
        editor.putInt(PREFS_SCROLL_Y, mMapView.getScrollY());
        editor.putInt(PREFS_ZOOM_LEVEL, mMapView.getZoomLevel());
        // commit writes synchronously, so the values are on disk before the fragment finishes
        // pausing.
        editor.commit();
        super.onPause();
  	 }	
    
    @Override
    public void onResume() {
    	super.onResume();
    }
	
	// Setup interface parameters
	
	
    public void setupMapView(){
    	
    	XLog.nope();
    	try {
    	  	Context context = getActivity();
    		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	
    	    mMapView.setTileSource(TileSourceFactory.MAPNIK);
    	    mMapView.setBuiltInZoomControls(true);
    	    mMapView.setMultiTouchControls(true);

    	    // On first run the zoom defaults to 1. A stored value below 1 is replaced by 2, and
    	    // scroll offsets default to 0,0.
    	    int zoom = mPrefs.getInt(PREFS_ZOOM_LEVEL, 1);
    	    if (zoom < 1) zoom = 2;
    	    mMapView.getController().setZoom(zoom);
          
    	    mMapView.scrollTo(mPrefs.getInt(PREFS_SCROLL_X, 0), mPrefs.getInt(PREFS_SCROLL_Y, 0));

    	    mMapIconOverlay = new MapSortedOverlay(context);
    	    // The overlay must exist before addMarkers, which hands it to MapMarkers.
    	    mMapView.getOverlays().add(mMapIconOverlay);
    		setHasOptionsMenu(true);
    		
    		setupEventListenner();
    		
    		// The text strip starts hidden, because an empty string makes setupAdText set the
    		// WebView to GONE.
    		if (model.settings().hasMapAds())
				setupAdMob(mView);
			
    		setupAdText(mView, "");
    		
    	}
    	catch(Exception e) { 
    		XLog.nope(); 
    	}
    	XLog.nope();
    }
    
    private boolean mAdMobInitialized = false;
    private void setupAdMob(final View view) {
    	try {
    		
    		// Only the first call loads an ad. Later calls, whether from settings or from an "ad"
    		// key in marker content, do nothing.
    		if (mAdMobInitialized) {
    			XLog.nope();
    		}
    		else {
	    		mAdMobInitialized = true;
	    		XLog.nope();
	    		
	    		AdView adview = (AdView)view.findViewById(R.id.adMapView);
	    		AdRequest re = new AdRequest();
				adview.loadAd(re);
    		}
    	}
    	catch(Exception e) { XLog.nope(); }
    }
    
    private void setupAdText(final View view, String info) {
    	try {
    		
    		WebView extraInfo = (WebView)view.findViewById(R.id.mapview_adtext);
    		
    		// For non-empty info, "DEVINFOX" is replaced before "DEVINFO" because the shorter
    		// token is a prefix of the longer one. In the reverse order, "DEVINFOX" would become
    		// the DEVINFO value followed by a stray "X".
    		if (info.length() == 0) {
    			extraInfo.setVisibility(View.GONE);
    		}
    		else {
	    		extraInfo.setVisibility(View.VISIBLE);
	    		
	    		extraInfo.loadDataWithBaseURL(	null, 
	    										info.replaceAll("LANG", Util.getUrlEncodedLang())
	    											.replaceAll("DEVINFOX", Util.getDataUrlExtraInfo(getActivity()))
	    											.replaceAll("DEVINFO", Util.getUrlExtraInfoWithDevId(getActivity())),
	    										"text/html", "utf-8", null);
    		}
    	}
    	catch(Exception e) { XLog.nope(); }
    }
   
    private void setMapBoundingBox(final BoundingBoxE6 bounds){

    	// A height of 0 means the map has not been laid out yet, and zooming to a box needs the
    	// real view size.
    	int h = mMapView.getScreenRect(null).height();
        
        if (h > 0) {
        	XLog.nope();
        	mMapView.zoomToBoundingBox(bounds);
        	mMapView.invalidate();
        	updateMarkers();
        }
        else { 
        	// The map has no size yet: zoom once the layout is done
        	ViewTreeObserver vto1 = mMapView.getViewTreeObserver();
		    vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		           @Override
		           public void onGlobalLayout() {
		               @SuppressWarnings("unused")
		               int h = mMapView.getScreenRect(null).height();
		               XLog.nope();
		               try {
		            	   mMapView.zoomToBoundingBox(bounds);
		            	   XLog.nope();
		            	   XLog.nope();
		            	   mMapView.invalidate();
		            	   updateMarkers();
		               } catch(Exception e) { XLog.nope(); }
		               // The listener removes itself after its first run, so the zoom happens only
		               // once. Below API 16 the older removeGlobalOnLayoutListener name is used.
		               ViewTreeObserver vto2 = mMapView.getViewTreeObserver();
		               if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		           	       	vto2.removeGlobalOnLayoutListener(this);   
		               } else {
		          	        vto2.removeOnGlobalLayoutListener(this);
		               }
		           }
		    });
        }
    }
    
    public void addMarkers(boolean reload) {
    	XLog.nope();
    	
        if (model == null) {
        	XLog.nope();
        }
        else {
        	try {
        		// With no AQI data the existing markers stay. A missing "nearest" array throws,
        		// which is caught and printed.
        		if (model.settings().getAQI() != null) {
    				JSONArray nearest = model.settings().getAQI().getJSONArray("nearest");
    				
    				// Each call replaces the previous MapMarkers object. When reload is true, the
    				// map zooms to the new markers' bounds, and that zoom calls updateMarkers.
    				mMarkers = new MapMarkers(model, mMapView, mMapIconOverlay, nearest);
    				if (reload) {
    					setMapBoundingBox(mMarkers.getBounds());
    				}
	        	}
	        	else {
	        		XLog.nope();
	        	}
        	}
        	catch(Exception e) { 
        		XLog.nope(); 
        		e.printStackTrace();
        	}
        }
    }
    
    @Override
    public void onMapMarkerLoaded(String content) {
    	try {
    		// The loading text shown by updateMarkers is hidden once a response arrives, even when
    		// content is null.
    		TextView infoText = (TextView)mView.findViewById(R.id.mapview_infotext);
			if (infoText != null) {
				infoText.setVisibility(View.INVISIBLE);
			}
    		if (content != null) {
    			
    			XLog.nope();
    			JSONObject obj = new JSONObject(content);
				// This needs mMarkers to be set already. Any exception here is caught, and the map
				// is still redrawn at the end.
				mMarkers.addMarkers(obj);
				
				if (obj.has("ad")) {
					setupAdMob(mView);
				}
				
				if (obj.has("msg")) {
					setupAdText(mView, obj.getString("msg")); 
				}
    		}
    	}
    	catch(Exception e) { 
    		XLog.nope(); 
    		e.printStackTrace();
    	}
    	mMapView.invalidate();
    }
    
    private void updateMarkers() {
    	// While the fragment is hidden, no request is made; the update is only flagged for later.
    	if (!mFramgentShown) {
    		XLog.nope();
    		mPendingMarkerUpdate = true;
    	}
    	else if (mMarkers != null) {
    		mPendingMarkerUpdate = false;
    		TextView infoText = (TextView)mView.findViewById(R.id.mapview_infotext);
			if (infoText != null) {
				infoText.setText(R.string.loading_data);
				infoText.setVisibility(View.VISIBLE);
			}
	    	// Passes the currently visible box and zoom level, so only markers for that view are
	    	// requested.
	    	mMarkers.updateMarkers(model.activity(), mMapView.getBoundingBox(), mMapView.getZoomLevel());
    	}
    }
    
    @Override
    public void onFragmentNavigation(boolean show) {
    	mFramgentShown = show;
    	XLog.nope();
    	// Runs only the update deferred while hidden. Becoming visible with nothing pending
    	// triggers no request.
    	if (show && mPendingMarkerUpdate) {
    		updateMarkers();
    	}
    }


    private void setupEventListenner() {
        // DelayedMapListener waits 100 ms after the last scroll or zoom event, so updateMarkers
        // runs once when movement settles rather than on every event.
        MapListener listener = new DelayedMapListener(new MapListener() {
        	@Override
        	public boolean onZoom(final ZoomEvent e) {
        		updateMarkers();
        	    return true;
        	}
        	
        	@Override
        	public boolean onScroll(final ScrollEvent e) {
        		updateMarkers();		
        	    return true;
        	}
        }, 100);
        
        mMapView.setMapListener(listener);
    }
    
    @Override
	public void onRefreshFragment(boolean onstart) {
    	// The call with onstart true is skipped, since onCreateView already built the markers.
    	// Later refreshes reload settings, rebuild the markers and zoom to their bounds.
    	if (!onstart) {
    		XLog.nope();
    		model.reloadSettings();
    		addMarkers(true);
    	}
	}
    
    @Override
	public String getFragmentName() { return "MapView"; }
    
    
}

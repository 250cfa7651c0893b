/*
 * Abstract base fragment that listens for four app broadcasts while it is started and forwards
 * each one to an overridable hook. onStart registers a single receiver, guarded by a null check,
 * and then always calls onRefreshFragment(false). onStop unregisters that receiver and clears the
 * field, so the next start registers it again. Navigation broadcasts carry a page position, which
 * is compared with the one given through setPosition. Subclasses must supply the refresh logic, a
 * name and the AppModel that click tracking uses.
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.fendenex.aqicn.airwidget.Asia.AirQualityApplication;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.AppModel;

public abstract class RefreshableFragment extends Fragment
{
    public static final String FRAGMENTNAVIGATION = "com.fendenex.aqicn.airwidget.intent.action.FRAGMENTNAVIGATION";		
	private static final String TAG = "[RefreshableFragment] ";
	private Receiver mIntentReceiver = null;
	/**
	 * Stays -1 until setPosition is called. A navigation broadcast without a "position" extra also
	 * reads -1, so such a fragment would then get active = true.
	 */
	private int mPosition = -1;
	
    public void setPosition(int position)
    {
    	XLog.nope();
    	this.mPosition = position;
    }
	
	
	@Override
	public void onStart() 
	{
		super.onStart();
		XLog.nope();
		// Without this guard, a second onStart with no onStop in between would register a second
		// receiver and deliver every broadcast twice.
		if (mIntentReceiver == null)
		{
			mIntentReceiver = new Receiver();		
	        // One receiver instance is registered under all four filters, so the single
	        // unregisterReceiver call in onStop removes all of them.
	        getActivity().registerReceiver(mIntentReceiver, new IntentFilter(FRAGMENTNAVIGATION));
	        getActivity().registerReceiver(mIntentReceiver, new IntentFilter("com.fendenex.aqicn.airwidget.intent.action.Asia.AQIUPDATED"));
	        getActivity().registerReceiver(mIntentReceiver, new IntentFilter("com.fendenex.aqicn.airwidget.intent.action.Asia.AQI_SHOW_LOADING_SPINNER"));
	        getActivity().registerReceiver(mIntentReceiver, new IntentFilter("com.fendenex.aqicn.airwidget.intent.action.MAPMARKERLOADED"));
	        XLog.nope();
		}
		else
		{
			XLog.nope();
		}
		XLog.nope();
		onRefreshFragment(false);
	}
	
	
	@Override
	public void onStop() 
	{
		super.onStop();
		XLog.nope();
		try
		{
			getActivity().unregisterReceiver(mIntentReceiver);
			mIntentReceiver = null;
		}
		catch(Exception e)
		{
			XLog.nope();
		}
	}
	

	
    /**
     * Looks up the tracker through the application of the model's activity. Any exception, such as
     * a null model, is swallowed, so a failed tracking call never interrupts the caller.
     */
    public void trackClickEvent(String action)
    {
    	try
    	{		
    		Tracker tracker = ((AirQualityApplication)getModel().mActivity.getApplication()).tracker();
    		tracker.send(MapBuilder.createEvent("click",action, null,null).build());
    	}
    	catch(Exception e)
    	{}
    }
    	
    
    private class Receiver extends BroadcastReceiver
    {		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				XLog.nope();
				XLog.nope();
				// Each action is tested in its own if block rather than an else-if chain. An
				// exception in any hook is caught below and only logged.
				if(intent.getAction().compareTo(FRAGMENTNAVIGATION) == 0)
				{			
					int position = intent.getIntExtra("position", -1);
					XLog.nope();
					// Only the fragment whose mPosition matches the broadcast gets true. For
					// example, with position 2, the fragment at 2 gets true and every other
					// registered fragment gets false.
					onFragmentNavigation(position == mPosition);
				}

				if(intent.getAction().compareTo("com.fendenex.aqicn.airwidget.intent.action.Asia.AQIUPDATED") == 0)
				{
					// only an explicit loadedOk=false counts as a failure
					boolean failed = intent.hasExtra("loadedOk") && !intent.getBooleanExtra("loadedOk", true);
					if (!failed)
				    {
				    	onRefreshFragment(false);
				    }
				    else
				    {
				    	onDataLoadingFailed();
				    }
				}	
				
				if(intent.getAction().compareTo("com.fendenex.aqicn.airwidget.intent.action.Asia.AQI_SHOW_LOADING_SPINNER") == 0)
				{			
					XLog.nope();
					onStartRefreshingAQI();
				}

				if(intent.getAction().compareTo("com.fendenex.aqicn.airwidget.intent.action.MAPMARKERLOADED")  == 0)
				{			
					// getStringExtra returns null when the intent has no "json" extra, so
					// overrides may receive null.
					onMapMarkerLoaded(intent.getStringExtra("json"));
				}
		    
				    
			}
			catch(Exception e)
			{
				XLog.nope();
			}
			XLog.nope();
			return;
		}	
    }

    /**
     * Only onRefreshFragment, getFragmentName and getModel must be implemented. The other hooks
     * default to doing nothing.
     */
    public abstract void 	onRefreshFragment(boolean isOpening);	
	public void 			onFragmentNavigation(boolean active) {}
	public void				onStartRefreshingAQI(){}
	public void				onMapMarkerLoaded(String json){}
	public void				onDataLoadingFailed(){}
    public abstract String	getFragmentName();
	public abstract AppModel getModel();
}

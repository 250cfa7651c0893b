/*
 * Shows a static explanations page whose single text line opens the FAQ page in a browser when
 * tapped. onCreate builds the AppModel from the widget ID argument. onCreateView then uses that
 * model for strings, click tracking and launching the browser; refreshes do nothing.
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.model.AppModel;

public class ExplanationsFragment extends RefreshableFragment {
	
	
	private AppModel model = null;
	
	public ExplanationsFragment() {
		model = null;
	}
	
	@Override
	public AppModel getModel() { 
		return model; 
	}
	
	/**
	 * Only "widgetID" is stored. onCreate also reads "position", which Bundle.getInt returns as 0
	 * when the key is absent.
	 */
	public static final ExplanationsFragment newInstance(int widgetID)
	{
		ExplanationsFragment f = new ExplanationsFragment();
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
	    	
	    	View rootView = inflater.inflate(R.layout.fragment_aqi_explanations, container, false);
	    	
	    	TextView text = (TextView)rootView.findViewById(R.id.moreInformationText);
	    	String s = model.activity().getString(R.string.faq_title);
	    	s += " - " + model.activity().getString(R.string.click_for_more_information);
	    	text.setText(s);
	    	
	    	// This is the same view as the text above: the text line itself is made the tappable
	    	// element.
	    	View button = rootView.findViewById(R.id.moreInformationText);
	    	button.setClickable(true);
	    	button.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean handled = false;
					// Other actions return false and pass on to the view's own touch handling.
					// Only the finger lift tracks the click and opens the browser, once per tap.
					if(event.getAction() == MotionEvent.ACTION_UP )  {
						trackClickEvent("faq");
						model.launchBrowser("http://airquality.example/faq/", true);
						handled = true;
					}  
					return handled;
				}
			});
	    	return rootView;
	    }
	
	@Override
	public void onRefreshFragment(boolean onstart) { }

	@Override
	public String getFragmentName() { return "Explanations"; }
	
}

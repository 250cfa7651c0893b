package com.fendenex.aqicn.airwidget.views.subviews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's ViewPager under the app's own name, for the appview layout.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

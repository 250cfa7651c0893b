package com.fendenex.aqicn.airwidget.Asia;

import android.os.Bundle;

import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.views.AppViewActivity;

/**
 * The launcher: the app's own screen, showing the city kept under widgetID.
 */
public class MainActivity extends AppViewActivity
{
	/**
	 * The id under which the app's own screen keeps its AqiSettings. The launcher intent has no
	 * extras, so AppViewActivity.initialize() keeps its initial 0: this must be 0 too.
	 */
	public static final int widgetID = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// First start: nothing is stored, and AqiSettings.create() would give null. Storing the
		// record lets the screen open on the default city that load() sets. setCityKey loads the
		// defaults, sets the key to null (its default) and saves them all.
		if (AqiSettings.create(this, widgetID) == null)
		{
			AqiSettings.setCityKey(this, widgetID, null);
		}
		super.onCreate(savedInstanceState);
	}
}

/*
 * Fills the About screen: it inflates the info layout, reads the app's version name and code from
 * the package manager, and writes both into one text view.
 */
package com.fendenex.aqicn.airwidget.Asia;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.common.XLog;

/**
 * The About screen: the app's name and its version, read from the package info.
 */
public class InfoActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		// Fallbacks that are shown if the package info cannot be read.
		String versionName = "-";
		int versionCode = 0;
		try
		{
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		}
		catch (Exception e)
		{
			XLog.nope();
		}

		// This view is found only after setContentView has inflated the layout.
		TextView version = (TextView) findViewById(R.id.info_version);
		version.setText(getString(R.string.info_version, versionName, versionCode));
	}
}

/*
 * Chooses bar and text colours for a value: any type other than "forecast", "uvi" and the five
 * one-letter codes uses the index bands of WidgetColors, while those seven use metColor for the
 * background and black text.
 */
package com.fendenex.aqicn.airwidget.graphics;

import android.graphics.Color;

public class AirQualityColors {

	private static boolean isAQI( String type ) {
		return 
				type.compareTo("forecast") != 0
				&& type.compareTo("uvi") != 0
				&& type.compareTo("t") != 0
				&& type.compareTo("w") != 0
				&& type.compareTo("p") != 0
				&& type.compareTo("d") != 0
				&& type.compareTo("h") != 0;
	}
	
	public static int bgColor(String type, int v) {
		if( isAQI(type) )
			return WidgetColors.bgColor(v);
		else
			return WidgetColors.metColor(type,v);
	}

	public static int fgColor(String type, int v) {
		if( isAQI(type) )
			return WidgetColors.fgColor(v);
		else {
			return Color.BLACK;
		}
	}
}

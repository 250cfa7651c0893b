/*
 * Builds the user-facing widget strings: pollutant names, "city AQI is level" sentences, AQI
 * labels and last-update times. Text comes from string resources and the AQI JSON held by
 * AqiSettings, with level strings chosen through WidgetColors. Many methods catch every exception
 * and return a placeholder such as "-" or "" instead of failing.
 */
package com.fendenex.aqicn.airwidget.common;

import android.content.Context;

import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.graphics.WidgetColors;
import com.fendenex.aqicn.airwidget.model.AqiSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class i18n {
	/**
	 * Maps a pollutant or weather code to its display name. Codes not listed come back unchanged,
	 * and p must not be null.
	 */
	public static String getPollutantName(final Context ctx, final String p) {
		String x = p;

		if (x.compareTo("pm25")==0)
			x = ctx.getString(R.string.pm25_aqi); else
		if (x.compareTo("pm10")==0)
			x = ctx.getString(R.string.pm10_aqi); else
		if (x.compareTo("o3")==0)
			x = ctx.getString(R.string.ozone_aqi); else
		if (x.compareTo("no2")==0)
			x = ctx.getString(R.string.no2_aqi); else
		if (x.compareTo("so2")==0)
			x = ctx.getString(R.string.so2_aqi); else
		if (x.compareTo("co")==0)
			x = ctx.getString(R.string.co_aqi); else
		if (x.compareTo("t")==0)
			x = ctx.getString(R.string.temp); else
		if (x.compareTo("w")==0)
			x = ctx.getString(R.string.wind); else
		if (x.compareTo("h")==0)
			x = ctx.getString(R.string.humidity); else
		if (x.compareTo("d")==0)
			x = ctx.getString(R.string.dew); else
		if (x.compareTo("p")==0)
			x = ctx.getString(R.string.pressure); else
		if (x.compareTo("psi")==0)
			x = "PSI"; else
		if (x.compareTo("aqi")==0)
			x = "AQI";

		return x;
	}

	public static String getCityAqiIs_Text(final Context ctx, final AqiSettings settings) {
		return get_CityAqiIs_(ctx, settings, false);
	}

	/**
	 * Same lookup as getAqiLabel but through msgDescription. A missing "aqi" key gives the
	 * not-available text, and any error leaves "-".
	 */
	public static String getAqiDescription(final Context ctx, final AqiSettings settings) {
		String label = "-";

		try {
			final JSONObject oaqi = settings.getAQI();

			if (oaqi.has("aqi")) {
				final String aqi = oaqi.getString("aqi");
				label = ctx.getString(WidgetColors.msgDescription(aqi));
			} else {
				label = ctx.getString(R.string.msglight_aqi_na);
			}
		} catch (final Exception e) {}

		return label;
	}

	/**
	 * Short level text for the current "aqi" value through msgLight. Without the key it returns
	 * the not-available text, and on error "-".
	 */
	public static String getAqiLabel(final Context ctx, final AqiSettings settings) {
		String label = "-";

		try {
			final JSONObject oaqi = settings.getAQI();

			if (oaqi.has("aqi")) {
				final String aqi = oaqi.getString("aqi");
				label = ctx.getString(WidgetColors.msgLight(aqi));
			} else {
				label = ctx.getString(R.string.msglight_aqi_na);
			}
		} catch (final Exception e) {}

		return label;
	}

	public static String getCityAqiIs_Html(final Context ctx, final AqiSettings settings) {
		return get_CityAqiIs_(ctx, settings, true);
	}

	/**
	 * Fills the x_AQI_is_y template: __CITY__ and __LEVEL__ become positional format slots. So
	 * "__CITY__ AQI is __LEVEL__" yields "Delhi AQI is <b>Good</b>" in html mode, and then the
	 * point string is appended. Errors reading the AQI keep "-" as the level; the formatting step
	 * runs outside the try.
	 */
	private static String get_CityAqiIs_(final Context ctx, final AqiSettings settings, final boolean html) {
		String aqiText = "-";

		try {
			final JSONObject oaqi = settings.getAQI();

			if (oaqi.has("aqi")) {
				String aqi;
				
					aqi = oaqi.getString("aqi");
					final String msg = ctx.getString(WidgetColors.msgLight(aqi));
					if (html)
						aqiText = "<b>" + msg + "</b>";
					else
						aqiText = msg;
			} else {
				aqiText = ctx.getString(R.string.msglight_aqi_na);
			}
		} catch (final Exception e) {}

		String g = ctx.getString(R.string.x_AQI_is_y);
		g = g.replace("__CITY__", "%1$s");
		g = g.replace("__LEVEL__", "%2$s");
		String s = String.format(g, settings.getCityName(), aqiText);
		s += ctx.getString(R.string.point);
		return s;
	}

	public static String getCityAqiTitle(final Context ctx, final AqiSettings settings) {
		final String g = ctx.getString(R.string.x_AQI).replace("__CITY__", "%1$s");
		return String.format(g, settings.getCityName());
	}

	public static String getCityAqiAbreviation(final Context ctx, final AqiSettings settings) {
		final String g = ctx.getString(R.string.x_AQI_short).replace("__CITY__", "%1$s");
		return String.format(g, settings.getCityName());
	}

	/**
	 * Parses a Celsius string and returns Fahrenheit rounded to a whole number but printed from a
	 * double: "20" gives 1.8*20+32 = 68, shown as "68.0". Text that does not parse is returned as
	 * given.
	 */
	public static String convertToFahrenheit(String temp) {
		try {
			double t = Double.parseDouble(temp);
			t = 1.8 * t + 32;
			t = Math.round(t);
			temp = ""+t;
		} catch (final Exception e) {
		}

		return temp;
	}

	public static float convertToFahrenheit(final float t) {
		return (float) (1.8 * t + 32);
	}

	/**
	 * Starts from the language-specific "info" text when present. If widget_large_subinfo is
	 * non-empty, that template, filled with weekday plus short time and the temperature, replaces
	 * it. An exception midway, such as a missing "ctemp", leaves whatever info held.
	 */
	public static String getLargeWidgetSubinfo(final Context ctx, final AqiSettings settings, final JSONObject aqiInfo) {
		String info = "";

		try {
			if (aqiInfo.has("info" + Util.getLang()))
				info = aqiInfo.getString("info" + Util.getLang());

			if (ctx.getString(R.string.widget_large_subinfo).length() != 0) {
				String temp = aqiInfo.getString("ctemp");
				// A "-" temperature passes through convertToFahrenheit unchanged, giving "-
				// &deg;F".
				if (temp.compareTo("null") == 0 || temp.length() == 0)
					temp = "-";

				if (!settings.useCelcius())
					temp = convertToFahrenheit(temp) + " &deg;F";
				else
					temp = temp + " &deg;C";

				final String utime = aqiInfo.getString("time");
				// The time field is in seconds; 3600 is added before scaling to milliseconds, so
				// "1000" gives 4600000 ms.
				final Date date = new Date((Long.parseLong(utime)+3600)*1000);
				DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
				final String stime = format.format(date);

				// abbreviated day of the week
				final SimpleDateFormat sdf = new SimpleDateFormat("EEE");
				final String sdate = sdf.format(date);

				info = String.format(ctx.getString(R.string.widget_large_subinfo), sdate+" "+stime, temp);
			}
		} catch (final Exception e) {
		}

		return info;
	}

	/**
	 * Returns short time plus the city name, as stime + ": " + Util.space() + city; any failure
	 * returns "-".
	 */
	public static String getSmallWidgetSubinfo(final Context ctx, final AqiSettings settings, final JSONObject aqiInfo) {
		String s = "-";

		try {
			final String utime = aqiInfo.getString("time");
			final Date date = new Date((Long.parseLong(utime)+3600)*1000);
			DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
			final String stime = format.format(date);

			s = stime + ": " + Util.space() + settings.getCityName();
		} catch (final Exception e) {
		}

		return s;
	}

	public static String getUpdateTimeLongString(final JSONObject aqi) {
		return getUpdateTimeString(aqi, true);
	}

	public static String getUpdateTimeShortString(final JSONObject aqi) {
		return getUpdateTimeString(aqi, false);
	}

	/**
	 * The long form uses the medium date and the short form the weekday abbreviation, each
	 * followed by the short time. On any failure the empty string is returned.
	 */
	private static String getUpdateTimeString(final JSONObject aqi, final boolean longdate) {
		String s = "";

		try {
			final String utime = aqi.getString("time");
			final Date date = new Date((Long.parseLong(utime)+3600)*1000);
			DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
			final String stime = format.format(date);

			String sdate;
			if (longdate) {
				format = DateFormat.getDateInstance(DateFormat.MEDIUM);
				// The date uses the default zone, as the time does.
				sdate = format.format(date);
			} else {
				// abbreviated day of the week
				final SimpleDateFormat sdf = new SimpleDateFormat("EEE");
				sdate = sdf.format(date);
			}

			s = sdate + " " + stime;
		} catch (final Exception e) {
		}

		return s;
	}
}

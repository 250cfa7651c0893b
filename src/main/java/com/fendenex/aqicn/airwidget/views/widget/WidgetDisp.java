/*
 * Starts UpdateService to load a city's AQI and draws a placed home-screen widget from its stored
 * settings. reloadAqi and reloadMinimumAqi differ only in the "full" flag; both pass the widget id
 * and the reload mode, as its ordinal, in the service intent. refreshAqi works out which of the
 * two widget providers holds the id, which picks the large or small layout. It then reads
 * AqiSettings and fills RemoteViews with the AQI text and colours, a background alpha and a click
 * broadcast back to that provider.
 */
package com.fendenex.aqicn.airwidget.views.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.widget.RemoteViews;

import com.fendenex.aqicn.airwidget.Asia.CityAirWidget;
import com.fendenex.aqicn.airwidget.Asia.CityAirWidgetSmall;
import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.common.i18n;
import com.fendenex.aqicn.airwidget.graphics.WidgetColors;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.services.UpdateService;

import org.json.JSONObject;

/**
 * Loads (through UpdateService) and draws the home-screen widgets. Widget ids double as city ids.
 */
public class WidgetDisp
{
	/**
	 * The mode travels as an int in intent extras: its position in this list, 0 being tForeground.
	 */
	public enum reloadMode
	{
		/**
		 * The declaration order is the integer format: toInteger gives the ordinal and fromInteger
		 * indexes values(), so reordering or inserting constants changes what already-sent
		 * integers mean.
		 */
		tForeground, tSilent, tGoToMainView, tGeolocateAndGoToMainView;

		/**
		 * Any value outside the range, negative or too large, falls back to tForeground: 2 gives
		 * tGoToMainView, while 4 or -1 give tForeground.
		 */
		public static reloadMode fromInteger(int i)
		{
			reloadMode[] all = values();
			return (i >= 0 && i < all.length) ? all[i] : tForeground;
		}

		public static int toInteger(reloadMode m)
		{
			return m.ordinal();
		}
	}

	/**
	 * Sets the "full" extra to true; reloadMinimumAqi below is the same request with it set to
	 * false.
	 */
	public static void reloadAqi(Context ctx, int id, reloadMode mode)
	{
		startUpdate(ctx, id, mode, true);
	}

	public static void reloadMinimumAqi(Context ctx, int id, reloadMode mode)
	{
		startUpdate(ctx, id, mode, false);
	}

	/**
	 * Builds an explicit intent for UpdateService carrying the id as "cityID", the mode ordinal as
	 * "reloadMode" and the boolean "full".
	 */
	private static void startUpdate(Context ctx, int id, reloadMode mode, boolean full)
	{
		XLog.nope();
		Intent i = new Intent(ctx, UpdateService.class);
		i.putExtra("cityID", id);
		i.putExtra("reloadMode", reloadMode.toInteger(mode));
		i.putExtra("full", full);
		ctx.startService(i);
	}

	/**
	 * Linear scan; a null array, when the manager returns no ids, counts as not found.
	 */
	private static boolean contains(int[] ids, int id)
	{
		if (ids != null)
			for (int i : ids)
				if (i == id) return true;
		return false;
	}

	/**
	 * Draws the placed widget with that id from its stored settings; any other id is left alone.
	 */
	public static void refreshAqi(Context ctx, int id)
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
		Class<?> provider;
		int layout;
		// The large provider is asked first; an id placed under neither provider leaves the method
		// without drawing anything.
		if (contains(manager.getAppWidgetIds(new ComponentName(ctx, CityAirWidget.class)), id)) {
			provider = CityAirWidget.class;
			layout = R.layout.widget_large;
		} else if (contains(manager.getAppWidgetIds(new ComponentName(ctx, CityAirWidgetSmall.class)), id)) {
			provider = CityAirWidgetSmall.class;
			layout = R.layout.widget_small;
		} else {
			XLog.nope();
			return;
		}

		// No stored settings for the id means the widget is left as it was.
		AqiSettings s = AqiSettings.create(ctx, id);
		if (s == null) {
			XLog.nope();
			return;
		}

		JSONObject aqi = s.getAQI();
		// "-" is shown, and coloured by WidgetColors, both when no AQI is stored and when the
		// stored object lacks an "aqi" field.
		String saqi = "-";
		if (aqi != null) saqi = aqi.optString("aqi", "-");

		RemoteViews views = new RemoteViews(ctx.getPackageName(), layout);

		// background opacity: transparency() runs from 0 (clear) to 100 (opaque)
		int alpha = s.transparency() * 255 / 100;
		// Integer maths with the alpha in the top byte: transparency 50 gives 50*255/100 = 127, so
		// the colour is 0x7F202020; 100 gives 255 and 0xFF202020.
		views.setInt(R.id.widget_root, "setBackgroundColor", (alpha << 24) | 0x202020);

		views.setTextViewText(R.id.widget_aqi, saqi);
		views.setTextColor(R.id.widget_aqi, WidgetColors.fgColor(saqi));
		views.setInt(R.id.widget_aqi, "setBackgroundColor", WidgetColors.bgColor(saqi));

		// Only the large layout gets a title, and its texts are parsed as HTML; the small layout
		// gets a plain subinfo string.
		if (provider == CityAirWidget.class) {
			views.setTextViewText(R.id.widget_title, Html.fromHtml(i18n.getCityAqiIs_Html(ctx, s)));
			views.setTextViewText(R.id.widget_subinfo, Html.fromHtml(i18n.getLargeWidgetSubinfo(ctx, s, aqi)));
		} else {
			views.setTextViewText(R.id.widget_subinfo, i18n.getSmallWidgetSubinfo(ctx, s, aqi));
		}

		Intent click = new Intent(ctx, provider);
		click.setAction(CityAirWidget.USER_CLICK_INTENT);
		click.putExtra("widgetID", id);
		// The widget id is the request code, so each widget keeps its own PendingIntent; intents
		// differing only in extras would otherwise share one, and FLAG_UPDATE_CURRENT would make
		// every widget report the last id.
		PendingIntent pending = PendingIntent.getBroadcast(ctx, id, click,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.widget_root, pending);

		// Pushes the finished views to the host for this one id only.
		manager.updateAppWidget(id, views);
	}
}

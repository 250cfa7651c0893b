package com.fendenex.aqicn.airwidget.views.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.fendenex.aqicn.airwidget.graphics.WidgetColors;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import java.util.ArrayList;

/**
 * Draws one small box per station, in the AQI colours, with the AQI value. The markers are kept
 * in ascending AQI order and drawn in that order, so the worse values end up on top.
 */
public class MapSortedOverlay extends Overlay
{
	static class Marker
	{
		final String key;
		final GeoPoint point;
		final String aqi;
		final int value;

		Marker(String key, GeoPoint point, String aqi)
		{
			this.key = key;
			this.point = point;
			this.aqi = aqi;
			int v = -1;
			try { v = Integer.parseInt(aqi); } catch (Exception e) {}
			this.value = v;
		}
	}

	/** Sorted by ascending AQI; one entry per station key. */
	final ArrayList<Marker> mMarkers = new ArrayList<Marker>();

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Point mPoint = new Point();
	private final Rect mText = new Rect();

	public MapSortedOverlay(Context ctx)
	{
		super(ctx);
		mPaint.setTextSize(12 * mScale);
		mPaint.setFakeBoldText(true);
	}

	/**
	 * Adds a station's marker, replacing the one with the same key, at its place in the order.
	 */
	void add(String key, GeoPoint point, String aqi)
	{
		for (int i = 0; i < mMarkers.size(); i++) {
			if (mMarkers.get(i).key.equals(key)) {
				mMarkers.remove(i);
				break;
			}
		}
		Marker m = new Marker(key, point, aqi);
		int i = 0;
		while (i < mMarkers.size() && mMarkers.get(i).value <= m.value) i++;
		mMarkers.add(i, m);
	}

	@Override
	protected void draw(Canvas canvas, MapView map, boolean shadow)
	{
		if (shadow) return;

		Projection projection = map.getProjection();
		float pad = 3 * mScale;
		for (Marker m : mMarkers) {
			projection.toPixels(m.point, mPoint);
			mPaint.getTextBounds(m.aqi, 0, m.aqi.length(), mText);
			float w = mText.width() / 2f + pad, h = mText.height() / 2f + pad;

			mPaint.setColor(WidgetColors.bgColor(m.aqi));
			canvas.drawRect(mPoint.x - w, mPoint.y - h, mPoint.x + w, mPoint.y + h, mPaint);
			mPaint.setColor(WidgetColors.fgColor(m.aqi));
			canvas.drawText(m.aqi, mPoint.x - mText.exactCenterX(), mPoint.y - mText.exactCenterY(), mPaint);
		}
	}
}

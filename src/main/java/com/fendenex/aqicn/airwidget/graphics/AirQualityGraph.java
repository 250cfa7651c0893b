/*
 * Draws hourly values as a bar chart in a bitmap. The public gen fits columns to the width and
 * calls the private gen with every size doubled, so the bitmap is twice the requested size. A
 * first pass over the map finds the value range. A second pass draws, for each entry, a coloured
 * bar, its value turned a quarter turn with an outline, and an hour label, and then draws the
 * pollutant name top-left. Keys count hours back from the right edge.
 */
package com.fendenex.aqicn.airwidget.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class AirQualityGraph 
{		
	public static Bitmap gen(Map<Integer, Integer> graph, int w, int h,
			int fontSize, int starth, int hourOffset, String polName,
			String polID) 
	{
		// Columns are at least 18 px wide; e.g. w=300 gives 300/24=12, so 18 is used, and nhours
		// is 300/18 = 16 by integer division.
		int colwidth = Math.max(w/24, 18);
		int bottom = fontSize;
		int top = fontSize*2;
		int nhours = (int)Math.floor(w/colwidth);
		
		float scale = 2f;
		return gen(graph, scale, (int)(w*scale), (int)(h*scale), (int)(colwidth*scale), (int)(fontSize*scale), (int)(bottom*scale), (int)(top*scale), nhours, starth, hourOffset, polName, polID);
	}


	private static Bitmap gen(Map<Integer, Integer> graph, float scale, 
			int w, int h, int colwidth, int fontSize, int bottom, int top, int nhours, int starth, int hourOffset, String polluantName, String polID)
	{
		Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		
		Canvas canvas= new Canvas(picture);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		float maxv,minv;
		maxv = minv = 0;
		boolean vset = false;
		
		
		// Only entries within nhours+1 of the right edge set the range, so hours that are not
		// drawn do not flatten the visible bars.
		Iterator itr = graph.entrySet().iterator();
		while (itr.hasNext()) {
			Entry<Integer, Integer> pairs = (Entry<Integer, Integer>)itr.next();
			int v = pairs.getValue();
			int t = pairs.getKey();
			if(t<=nhours+1) {
				if(!vset || maxv < v)
					maxv = v;				
				if(!vset || minv > v)
					minv = v;
				vset = true;
			}
		}
		// The range end nearest zero is moved 10% further out so the smallest bar keeps some
		// height; e.g. values 40..120 give minv 36.
		if(minv>0)
			minv = minv*9/10;
		else if(maxv < 0)
			maxv = maxv*9/10;

		// A flat series, such as all zeros, would make maxv-minv zero, and every division by it
		// below would fail.
		if(maxv == minv)
			maxv = minv + 1;
		
		boolean vmixed;
		vmixed = (minv<0 && maxv>0 ) || maxv<0;
				
		float minh = colwidth;

		float ww = colwidth-2;


		if(maxv<0) 
			top = (int)(top*1.5);
		float ah = h-bottom-top-minh;
		
		
		// needle
		float v0 = 0;
		// v0 is the zero line as a fraction of the range: it is 0 when minv is 0, and above 1 when
		// every value is negative (e.g. -10..-2 gives about 1.22).
		v0 = -minv/(maxv-minv);
		
		Typeface font = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
		
		itr = graph.entrySet().iterator();
		while (itr.hasNext()) {
			
			// An exception thrown while drawing one entry is dropped, so the remaining bars are
			// still drawn.
			try {
				Entry<Integer, Integer> pairs = (Entry<Integer, Integer>)itr.next();
				int v = pairs.getValue();
				int t = pairs.getKey();
				if(t>nhours+1) continue;

				t = t + hourOffset;
				float x = w-colwidth -t*colwidth;
				int bgColor = AirQualityColors.bgColor(polID,v);
				paint.setColor(bgColor);
				if(maxv<0)
				{
					float vt = 0;
					vt = (v-minv)/(maxv-minv);
					float y = (top)+ah - v0*ah;
					RectF rect = new RectF(x,minh,x+ww,minh+y + (v0-vt)*ah);
					canvas.drawRect(rect, paint);
				}
				else if(vmixed)
				{
					float vt = 0;
					vt = (v-minv)/(maxv-minv);
					
					if(vt > v0)
					{
						float y = (top)+ah - vt*ah;
						RectF rect = new RectF(x,y,x+ww,minh/2+y + (vt-v0)*ah);
						canvas.drawRect(rect, paint);						
					}else{
						float y = (top)+ah - v0*ah;
						RectF rect = new RectF(x,minh/2+y,x+ww,minh+y + (v0-vt)*ah);
						canvas.drawRect(rect, paint);						
					}
				}
				else
				{
					float val = (v-minv)/(maxv-minv);
					RectF rect = new RectF(x,(top)+ah - val*ah,x+ww,h-bottom);
					canvas.drawRect(rect, paint);
				}

				Rect bounds = new Rect();
				String api = ""+v;

				paint.setTextSize(fontSize);
				paint.getTextBounds(api, 0, api.length(), bounds);

				int fgColor = AirQualityColors.fgColor(polID,v);
				
				// The outline colour is the RGB inverse of the text colour, made opaque, so the
				// number stays readable on any bar colour.
				bgColor = ( 0xff000000 | ~(0xffffff&fgColor) );
				paint.setColor( fgColor );
				paint.setTypeface(  Typeface.defaultFromStyle( Typeface.BOLD) );
				
				
				float y = h-bottom-8;				
				if(vmixed)
					y = (top) + minh/2 + ah - v0*ah;

				if(maxv<0)
					y = (top) + minh + 8;
								
				canvas.save();
				int px = (int)((ww-fontSize)/2+x + fontSize);
				int py = (int)y;	
				canvas.rotate(-90,px,py);
				paint.setTypeface( Typeface.DEFAULT );
				paint.setColor( bgColor );

				// The text is drawn first as a 4 px stroke and then filled on top, which gives it
				// a contrasting halo.
				paint.setStyle(Style.STROKE);
				paint.setStrokeJoin(Join.ROUND);
				paint.setStrokeMiter(10);
				paint.setStrokeWidth(4f);
				canvas.drawText(api, px, py, paint);
				
				
				paint.setColor( fgColor );
				paint.setStrokeWidth(1f);
				paint.setStyle(Style.FILL);
				canvas.drawText(api, px, py, paint);				
				canvas.restore();

				// The hour label counts back from starth and wraps into 0..23; e.g. starth 3 and t
				// 5 give -2, which wraps to 22.
				int dt = starth - t;
				while(dt<0) dt += 24;
				String stime = "" + dt;
				paint.setShadowLayer(0, 0, 0, 0);
				paint.setColor(0xffbbbbbb);
				paint.setTextSize(fontSize);
				paint.getTextBounds(stime, 0, stime.length(), bounds);
				paint.setTypeface(font);
				canvas.drawText(stime, (ww-bounds.width())/2+x-bounds.left, h, paint);
			
			}catch(Exception e)
			{
				
			}
		}
			
		int i = (int)(fontSize*1.3);
		paint.setTypeface(font);
		paint.setTextSize(i);
		paint.setColor( Color.GRAY );
		paint.setStrokeWidth(1f);
		paint.setStyle(Style.FILL);
		canvas.drawText(polluantName, 0, i, paint);
		
		
		return picture;
	}
	
}

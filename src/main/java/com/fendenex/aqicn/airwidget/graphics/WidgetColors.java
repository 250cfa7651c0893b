/*
 * Maps readings to ARGB colours and to message string resources. Index values use fixed bands at
 * 50, 100, 150, 200 and 300. The other types are chosen by their type code in metColor and blend
 * between colour stops through getColor and mixColor, which interpolate each byte linearly.
 */
package com.fendenex.aqicn.airwidget.graphics;

import android.graphics.Color;

import com.fendenex.aqicn.airwidget.Asia.R;

public class WidgetColors {

	/**
	 * Non-numeric text, including null, falls back to the same colour as a negative index.
	 */
	public static int bgColor(String v) {
		try {
			return bgColor(Integer.parseInt(v));
		} catch (Exception e) {
			return 0xff666666;
		}

	}

	public static int fgColor(String v) {
		try {
			return fgColor(Integer.parseInt(v));
		} catch (Exception e) {
			return 0xff888888;
		}

	}

	public static int bgColor(int v) {
		
		if(v<0) return 0xff666666;
		
		return (v<50? 0xff009966:
				v<100? 0xffffde33:
				v<150? 0xffff9933:
				v<200? 0xffcc0033:
				v<300? 0xff660099:
				0xff7e0023);
	}

	public static int fgColor(int v) {
		if(v<0) return Color.WHITE;
				
		return (v<50? Color.WHITE:
				v<100? Color.BLACK:
				v<150? Color.BLACK:
				Color.WHITE);
	}
	
	public static int metColor(String type, double t)
	{
		if( type.compareTo("t") == 0 ||  type.compareTo("d") == 0)
		{
			// There are ten stops spaced 10 apart from -20, so -20 and below take the first stop
			// and 70 and above take the last. The stops have no alpha, so the OR adds it.
			int [] cs = {0x00022887,0x00326de1,0x0080a7fd,0x00a4ee27,
						 0x00feec00,0x00ffba01,0x00ff7a01,0x00f62304,
						 0x00c40305,0x008d0000};
			return 0xff000000 | getColor(t, cs, -20, 10);
		}
		else if( type.compareTo("w") == 0)
		{
			int [] cs = {0x00b3cde0,0x0080a7fd,0x00ff7a01};
			return 0xff000000 | getColor(t, cs, 0, 15);
		}
		else if( type.compareTo("h") == 0)
		{
			int [] cs = {0x00feec00,0x00326de1};
			return 0xff000000 | getColor(t, cs, 0, 100);
		}
		else if( type.compareTo("p") == 0)
		{
			int [] cs = {0x000000cc,0x000066cc,0x000099cc,0x0000ccff,
						 0x0000ffcc,0x0000ff99,0x0000ff99,0x00ffff66,
						 0x00ffcc00,0x00ff9933,0x00ff6600,0x00ff3300,
						 0x00cc3300};
			return 0xff000000 | getColor(t, cs, 980, 5);
		}
		else if( type.compareTo("uvi") == 0)
		{
			return (t<=2? 0xff289500 : t<=5 ? 0xfff7e400:
							t<=7 ? 0xfff85900:
									t<=10 ? 0xffd8001d:
											0xff6b49c8);
		}else if( type.compareTo("forecast") == 0)
        {
            if (t < 0)
                return 0xff666666;

            if (t < 50) {
                int[] cqua = {0xff009966, 0xffffde33};
                return 0xff000000 | getColor(t, cqua, 0, 50);
            }

            // Between 50 and 150 it blends the second pair over 50 units; from 100 on, getColor
            // clamps to the second stop.
            if (t < 150) {
                int[] cair = {0xffffde33, 0xffff9933};
                return 0xff000000 | getColor(t-50, cair, 0, 50);
            }
            else if(t < 150)
                return 0xffff9933;
            else if(t < 200)
                return 0xffcc0033;
            else if(t < 300)
                return 0xff660099;
            return 0xff7e0023;
        }else{
			return Color.BLUE;
		}	

	}

	public static int mixColor(int c1, int c2, double r)
	{
		int color = 0;
		// The loop covers all four bytes, alpha included, blending each one from c1 toward c2 by r
		// and clamping it to 0..255.
		for(int i=0; i<=3; i++)
		{
			int a = (c1>>(i<<3)) & 0xff;
			int b = (c2>>(i<<3)) & 0xff;
			int c = (int)((a+(b-a)*r));
			if(c<0) c=0;
			if(c>255) c=255;
			color = color | (c << (i<<3));
		}
		return color;
	}
	
	/**
	 * For example, val -5, start -20 and w 10 give d 15, idx 1 and p 0.5, so colors[1] and
	 * colors[2] are mixed halfway. Because idx uses floor, a value below start gives a negative
	 * idx and returns the first colour.
	 */
	public static int getColor(double val, int [] colors, int start, int w)
	{
		
		int n = colors.length;
		double d = (val-start);
		int idx = (int)(Math.floor(d / w));
		double p = (d - idx*w)/w;
		if(idx<0) return colors[0];
		if(idx+1>=n) return colors[n-1];
		int c1 = colors[idx];
		int c2 = colors[idx+1];
		return mixColor(c1, c2, p);
	}
	
	
	public static int msgLight(String s)
	{
		int ret = R.string.msglight_aqi_na;

		try{
			int v = Integer.parseInt(s);
			if(v<0) return ret;
		
			// These bands use <=, so 50 maps to the first message, while bgColor puts 50 in its
			// second band.
			return (v<=50? R.string.msglight_aqi_0_50:
					v<=100? R.string.msglight_aqi_50_100:
					v<=150? R.string.msglight_aqi_100_150:
					v<=200? R.string.msglight_aqi_150_200:
					v<=300? R.string.msglight_aqi_200_300:
					R.string.msglight_aqi_300_500);
		}catch(Exception e)
		{}
	

		return ret;

	}

	public static int msgDescription(String s)
	{
		int ret = R.string.msglight_aqi_na;

		try{
			int v = Integer.parseInt(s);
			if(v<0) return ret;
		
			return (v<=50? R.string.aqi_0_50:
					v<=100? R.string.aqi_50_100:
					v<=150? R.string.aqi_100_150:
					v<=200? R.string.aqi_150_200:
					v<=300? R.string.aqi_200_300:
					R.string.aqi_300_500);
		}catch(Exception e)
		{}
	

		return ret;
		
	}
}

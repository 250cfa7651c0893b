/*
 * Converts wind speeds given in m/s into one of five display units and supplies the unit labels. A
 * Unit wraps one of the int constants, and both label and windSpeedFromMs switch on it. The colour
 * lookup is delegated to WidgetColors with the key "w".
 */
package com.fendenex.aqicn.airwidget.common;

import android.content.Context;

import com.fendenex.aqicn.airwidget.graphics.WidgetColors;

public class Wind {
	public static class Unit {
		public static final int MS = 0;
		public static final int KMH = 1;
		public static final int MPH = 2;
		public static final int KNOTS = 3;
		public static final int BEAUFORT = 4;

		/**
		 * Number of unit codes, one past the highest.
		 */
		public static final int MAX = 5;

		public int val;

		public Unit(int i) {
			val = i;
		}
	}

	public static String label(final Context ctx, final Unit unit) {
		String u = "";

		switch (unit.val) {
		case Unit.MS:
			u = "m/s";
			break;
		case Unit.KMH:
			u = "km/h";
			break;
		case Unit.MPH:
			u = "mph";
			break;
		case Unit.KNOTS:
			u = "knots";
			break;
		case Unit.BEAUFORT:
			u = "Beaufort";
			break;
		}

		return u;
	}

	/**
	 * Maps knots to a Beaufort force from 0 to 12 by upper bounds. Exactly 0 gives 0, anything up
	 * to 3 gives 1, and anything above 63 gives 12.
	 */
	private static double knot2beaufort(final double knoten) {
		return knoten != 0 ? knoten <= 3 ? 1
				: knoten <= 6 ? 2 
				: knoten <= 10 ? 3
				: knoten <= 15 ? 4
				: knoten <= 21 ? 5
				: knoten <= 27 ? 6
				: knoten <= 33 ? 7
				: knoten <= 40 ? 8
				: knoten <= 47 ? 9
				: knoten <= 55 ? 10
				: knoten <= 63 ? 11
				: 12
				: 0;
	}

	/**
	 * Unknown unit codes return -1. Beaufort goes through knots: 10 m/s is 19.438 knots, which
	 * falls under the 21 bound and gives force 5.
	 */
	public static double windSpeedFromMs(final double ms, final Unit unit) {
		double speed = -1;

		switch (unit.val) {
		case Unit.MS:
			speed = ms;
			break;
		case Unit.KMH:
			speed = ms * 3.6;
			break;
		case Unit.MPH:
			speed = ms * 2.23694;
			break;
		case Unit.KNOTS:
			speed = ms * 1.9438;
			break;
		case Unit.BEAUFORT:
			speed = knot2beaufort(ms * 1.9438);
			break;
		}

		return speed;
	}

	private static final int colors[] = {
		0xffeeeeee,
		0xffccffff,
		0xff99ffcc,
		0xff99ff99,
		0xff99ff66,
		0xff99ff00,
		0xffccff00,
		0xffffff00,
		0xffffcc00,
		0xffff9900,
		0xffff6600,
		0xffff3300,
		0xffff0000
	};

	public static int color(final double windSpeedMs) {
		return WidgetColors.metColor("w", windSpeedMs);
	}
}

/*
 * Decodes a compact text encoding of a numeric time series into (time, value) pairs. decode reads
 * an optional '#scale' header, then letters that add signed steps to a running total, and digits
 * or '#n' that move time forward. Parser is the cursor over the string. Malformed input gives
 * null.
 */
package com.fendenex.aqicn.airwidget.common;

import java.util.ArrayList;

public class Decoder {
	public static ArrayList<Pair<Integer, Double>> decode(final String input) {
		// Null or empty input returns null; otherwise times start at 0 and step by 1.
		return input == null || input.length() == 0 ? null : decode(input, 1, 0, 1);
	}

	public static ArrayList<Pair<Integer, Double>> decode(final String input, final int dt, final int ft, final int st) {
		ArrayList<Pair<Integer, Double>> m = null;

		try {
			m = new ArrayList<Pair<Integer, Double>> ();

			int av = 0;
			// ts starts one step early so the first sample lands at time 0. For "a3b": 'a' gives
			// (0, 0), '3' sets ts to 3+0-1, and 'b' gives (3, 1).
			int scale = 1, v = 0, ts = -dt;
			Parser parser = (new Parser(input));
	
			if (parser.getChar() == '#') {
				parser.readChar();
				scale = parser.readInt();
				// Skips the single separator character after the scale digits.
				parser.readChar();
			}
	
			while (!parser.eos()) {
				char ch = parser.readChar();
				if (ch >= 'a') {
					v = ch - 'a' + 0;
				} else if (ch >= 'A') {
					// Upper case letters are negative steps ('A' is -1, 'B' is -2); lower case
					// starts at 'a' = 0, 'b' = +1.
					v = -(ch - 'A' + 1);
				} else if (ch == '!') {
					v = parser.readInt();
				} else if (ch == '$') {
					v = -parser.readInt();
				} else if (ch == '#') {
					ts = parser.readInt() + ts - dt;
					continue;
				} else if (ch >= '0' && ch <= '9') {
					parser.back();
					ts = parser.readInt() + ts - dt;
					continue;
				} else return null;
				ts += dt;
				av += v;
				// Each entry stores the running total divided by scale, with time mapped as
				// ts*st+ft.
				m.add(new Pair<Integer, Double> (ts * st + ft, (double)av / scale));
			}
		} catch (final Exception e) {
            XLog.nope();
            e.printStackTrace();
            m = null;
        }

		return m;
	}

	/**
	 * readInt consumes digits and returns 0 without moving when there are none. getChar and
	 * readChar throw past the end, which decode turns into null.
	 */
	static class Parser {
		String s;
		int i, l;

		Parser(String s) {
			this.s = s;
			i = 0;
			l = s.length();
		}

		int readInt() {
			int k = 0;
			while (i < l) {
				char c = s.charAt(i);
				if (c < '0' || c > '9') {
					break;
				}
				k = k * 10 + c - '0';
				i++;
			}
			return k;
		}

		char getChar() {
			return s.charAt(i);
		}

		char readChar() {
			char c = s.charAt(i);
			i++;
			return c;
		}

		boolean eos() {
			return i >= l;
		}

		void back() {
			i--;
		}
	}
}

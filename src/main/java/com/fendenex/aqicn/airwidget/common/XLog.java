/*
 * Debug logging helper whose output is switched off. dolog returns false, so d, i, start and stop
 * write nothing, yet start and stop still track nesting in lvl and the funcs stack.
 */
package com.fendenex.aqicn.airwidget.common;

import android.util.Log;

import java.util.Stack;

public class XLog {
	final static String CITY = "Asia";
	final static String TAG = "aqicn";

	static   int lvl = 0;
	static  Stack<String> funcs;

	private static  boolean dolog() {
		return false;
	}

	private static  String tag() {
		return "[" + TAG + "/" + CITY + "]";
	}

	static String lvl2s() {
		String s = "";
		for (int i=0; i<lvl; ++i) {
			s += "| ";
		}
		return s;
	}

	public static  void nope() {
	}

	public static  void d(final String msg) {
		if (dolog())
			Log.d(tag(), lvl2s() + msg);
	}

	public static  void i(final String msg) {
		if (dolog())
			Log.d(tag(), lvl2s() + msg);
	}

	public static  void start(final String tofunc) {
		if (funcs == null) {
			funcs = new Stack<String> ();
		}

		funcs.push(tofunc);

		if (dolog())
			Log.d(tag(), lvl2s() + tofunc+" START");

		++lvl;
	}

	/**
	 * Each call must follow a matching start; before any start, funcs is null and pop fails.
	 */
	public static  void stop() {
		--lvl;
		final String f = funcs.pop();
		if (dolog())
			Log.d(tag(), lvl2s() + f+" STOP");
	}
}

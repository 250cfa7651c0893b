package com.fendenex.aqicn.airwidget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.fendenex.aqicn.airwidget.model.AppModel;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/**
 * Plays the system's part for the tests and the launcher: starts the server stand-in, runs each
 * service the app starts (Robolectric only records startService) and idles the main looper while
 * the app's background threads work.
 */
public class AppHost {
	/** Starts the server and forgets the settings AppModel keeps from an earlier test. */
	public static void setUp() throws Exception {
		StubServer.start();
		Field f = AppModel.class.getDeclaredField("mAllSettings");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** The server's answer to a request, as JSON. */
	public static JSONObject get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** The server's feed of a station. */
	public static JSONObject feed(String key) throws Exception {
		return get("http://mapidroid.aqicn.org/aqicn/json/android/" + key + "/v11.json");
	}

	/** Runs the recorded service starts and idles the main looper once. */
	@SuppressWarnings("unchecked")
	public static void pump() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pumps until the condition holds; fails after 20 s. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			pump();
			if (condition.call()) return;
			assertTrue("condition not reached in time", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Pumps for the given time, so that work that should not happen gets its chance. */
	public static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			pump();
			Thread.sleep(20);
		}
	}
}

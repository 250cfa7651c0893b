/*
 * Runs three TimeoutableLocationListener sessions against Robolectric's shadow location manager,
 * collecting every GeoLocInfo callback in one list. With both providers off startGeoLoc returns
 * false; with GPS on it returns true, and the outcome depends on whether a fix arrives before the
 * time limit. Time passes only when the main looper is idled, which is where the time-out fires.
 */
package com.fendenex.aqicn.airwidget.services;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.fendenex.aqicn.airwidget.services.TimeoutableLocationListener.GeoLocInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class TimeoutableLocationListenerTest {
	@Test
	public void noProviderTimeoutAndFix() {
		Context ctx = RuntimeEnvironment.getApplication();
		ShadowLocationManager lm = shadowOf(ctx.getSystemService(LocationManager.class));
		List<GeoLocInfo> got = new ArrayList<>();
		lm.setProviderEnabled(NETWORK_PROVIDER, false);
		lm.setProviderEnabled(GPS_PROVIDER, false);
		// Nothing is reported for this refusal, since the list holds a single entry after the next
		// session.
		assertFalse(new TimeoutableLocationListener().startGeoLoc(ctx, got::add));

		// no fix within the limit: error 1, reported once, later fixes ignored
		lm.setProviderEnabled(GPS_PROVIDER, true);
		assertTrue(new TimeoutableLocationListener().startGeoLoc(ctx, got::add));
		// Two minutes pass with no fix, so the time-out fires first; the fix simulated afterwards
		// must not add a second report.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		Location l = new Location(GPS_PROVIDER);
		l.setLatitude(39.9);
		l.setLongitude(116.4);
		l.setAccuracy(20);
		lm.simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, got.size());
		assertFalse(got.get(0).isValid());
		assertEquals(1, got.get(0).getErrorStringID());

		// a fix: "1/lat/lon/acc/", once, and no time-out after it
		got.clear();
		assertTrue(new TimeoutableLocationListener().startGeoLoc(ctx, got::add));
		// Two fixes in a row still give one report, and the later two-minute idle proves no
		// time-out follows a fix.
		lm.simulateLocation(l);
		lm.simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals(1, got.size());
		assertTrue(got.get(0).isValid());
		// Accuracy is a float, so 20 appears as "20.0".
		assertEquals("1/39.9/116.4/20.0/", got.get(0).getGeo());
	}
}

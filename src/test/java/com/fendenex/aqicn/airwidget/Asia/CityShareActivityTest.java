/*
 * Checks that the Current page's share line and the menu's Share item both start CityShareActivity
 * with the feed's "wgt" image URL and a text holding the station's "path". CityShareActivity is
 * then run until it finishes, and the intent it wraps in a chooser is inspected. With an image
 * that intent is image/png with the saved file as stream; without one it is text/plain with the
 * text as subject.
 */
package com.fendenex.aqicn.airwidget.Asia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.AppHost;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Share: the menu's Share and the Current page's share line start CityShareActivity. */
@RunWith(RobolectricTestRunner.class)
public class CityShareActivityTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	/** Runs the share screen; gives the intent it hands to the chooser. */
	static Intent share(Intent i) throws Exception {
		CityShareActivity s = Robolectric.buildActivity(CityShareActivity.class, i).setup().get();
		// Waits for the activity to finish itself after loading; the chooser is the activity it
		// started.
		AppHost.await(s::isFinishing);
		Intent c = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		return c.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void sharesServerImageWithText() throws Exception {
		JSONObject f = AppHost.feed("beijing");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The share line only exists, with text, once the page for the loaded city has been
		// filled.
		AppHost.await(() -> a.findViewById(R.id.act_share_txt) != null
				&& ((TextView) a.findViewById(R.id.act_share_txt)).getText().length() > 0);
		a.findViewById(R.id.act_share_txt).performClick();
		// Each started intent is taken right after its trigger, so the line's and the menu's
		// intents stay apart.
		Intent line = shadowOf(a).getNextStartedActivity();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
		Intent menu = shadowOf(a).getNextStartedActivity();
		for (Intent i : new Intent[] { line, menu }) {
			assertEquals(CityShareActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(f.getString("wgt"), i.getStringExtra("url"));
			assertTrue(i.getStringExtra("txt").contains(f.getJSONObject("ids").getString("path")));
		}
		// Only the share line's text is checked for the English name and the AQI value.
		assertTrue(line.getStringExtra("txt").contains(f.getString("nameen")));
		assertTrue(line.getStringExtra("txt").contains(f.getString("aqi")));

		Intent send = share(line);
		assertEquals("image/png", send.getType());
		assertEquals(line.getStringExtra("txt"), send.getStringExtra(Intent.EXTRA_TEXT));
		// The stream Uri is a file path; the saved image is compared with the served one by width
		// and height only, not byte for byte.
		Bitmap saved = BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		byte[] png = new URL(f.getString("wgt")).openStream().readAllBytes();
		Bitmap served = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(served.getWidth(), saved.getWidth());
		assertEquals(served.getHeight(), saved.getHeight());
	}

	/** No image (a URL the server can't serve, or none): the text alone is shared. */
	@Test
	public void sharesTextWithoutImage() throws Exception {
		// Covers both an image URL the server cannot serve and no "url" extra at all.
		for (String url : new String[] { "http://www.service.example/wgt/none", null }) {
			Intent send = share(new Intent(app, CityShareActivity.class).putExtra("url", url).putExtra("txt", "Air"));
			assertEquals("text/plain", send.getType());
			assertEquals("Air", send.getStringExtra(Intent.EXTRA_SUBJECT));
			// Checked by prefix, since more may follow the given text.
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Air"));
			assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
		}
	}
}

/*
 * Starts MainActivity as a launcher would, under Robolectric with StubServer running, and waits
 * until the current AQI value has text. It draws the decor view twice into a 720x1280 bitmap,
 * letting services and the looper run for a second after each drawing. Then it prints the visible
 * texts of the page holding the AQI value and stops the server. A PNG is written only in native
 * graphics mode.
 */
package com.fendenex.aqicn.airwidget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.views.subviews.ViewPager;

import com.fendenex.aqicn.airwidget.Asia.MainActivity;
import com.fendenex.aqicn.airwidget.Asia.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import stubs.server.StubServer;

/**
 * Starts the app the way a phone's launcher does (not a test; see the README): MainActivity under
 * Robolectric with the server stand-in running. Prints the texts of the main screen and, when run
 * with -Drobolectric.graphicsMode=NATIVE, writes a PNG of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		AppHost.setUp();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start and resume before the wait begins.
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// AppHost.await runs the started services and idles the main looper until the AQI text is
		// filled in.
		AppHost.await(() -> {
			TextView v = activity.findViewById(R.id.currentAQIvalue);
			return v != null && v.getText().length() > 0;
		});
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		// The first drawing starts the graphs' background rendering; the second shows them.
		for (int i = 0; i < 2; i++) {
			// Measure and layout are redone on each pass with exact specs, so both drawings use
			// the full 720x1280 bitmap.
			root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 720, 1280);
			root.draw(new Canvas(bitmap));
			AppHost.settle(1000);
		}
		System.out.println("=== Main screen: " + activity.getTitle());
		View page = activity.findViewById(R.id.currentAQIvalue);
		while (!(page.getParent() instanceof ViewPager)) page = (View) page.getParent();
		print(page);
		StubServer.stop();
		// The graphics mode is read from Robolectric's active configuration; in other modes the
		// bitmap is not written.
		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
			System.out.println("=== No picture written: it needs -Drobolectric.graphicsMode=NATIVE");
			return;
		}
		// The folder comes from the "stub.out" system property; if it is unset, the null parent
		// makes the file resolve against the working directory.
		File png = new File(System.getProperty("stub.out"), "main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("=== Screen written to " + png);
	}

	/**
	 * Depth-first walk; a view that is not VISIBLE hides its whole subtree, and TextViews with
	 * empty text print nothing.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}

/*
 * Opens MainActivity with the default feed, waits until the pager has six pages, shows page 5 and
 * taps its more-information text. The tap must start an ACTION_VIEW intent whose path begins with
 * "/faq".
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.AppHost;
import com.fendenex.aqicn.airwidget.Asia.MainActivity;
import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.views.subviews.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExplanationsFragmentTest {
	/** Page 5 (the feed has a forecast): the FAQ text opens the FAQ page in the browser. */
	@Test
	public void faqOpensBrowser() throws Exception {
		AppHost.setUp();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Six pages exist only once a feed with a forecast has loaded; page 5 is out of range
		// before that.
		AppHost.await(() -> ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount() == 6);
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(5, false);
		AppHost.pump();
		TextView t = a.findViewById(R.id.moreInformationText);
		assertTrue(t.getText().toString().startsWith(a.getString(R.string.faq_title)));
		// One ACTION_UP at (1,1) inside the text is taken as the tap; shadowOf(a) then records the
		// started activity instead of launching it.
		t.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.getDataString(), i.getData().getPath().startsWith("/faq"));
	}
}

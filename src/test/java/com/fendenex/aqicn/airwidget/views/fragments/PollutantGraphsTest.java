/*
 * Robolectric tests of the main activity's Current page: its history graphs, pull to refresh, the
 * menu's Refresh and a sponsored link. setUp builds a fresh activity for each test and waits until
 * the AQI value is drawn, so every test starts from a loaded feed. shown() flattens the graph
 * block into labels, and graphPerPollutant compares them with the order of the feed's "historic"
 * series. reloads() drains the recorded service starts, so each refresh can be asserted to request
 * exactly one reload in the expected mode. AqiSettings' stored update time then shows when that
 * reload has finished.
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.AppHost;
import com.fendenex.aqicn.airwidget.Asia.MainActivity;
import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.common.i18n;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.views.subviews.ViewPager;
import com.fendenex.aqicn.airwidget.views.widget.WidgetDisp.reloadMode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Current page's history graphs, pull to refresh and the menu's Refresh. */
@RunWith(RobolectricTestRunner.class)
public class PollutantGraphsTest {
	/**
	 * The activity under test, rebuilt in setUp for each test; every helper reads its views from
	 * it.
	 */
	private MainActivity a;

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tests inspect a drawn feed, so setUp blocks until the Current page's AQI text is
		// non-empty.
		AppHost.await(() -> ((TextView) a.findViewById(R.id.currentAQIvalue)).getText().length() > 0);
	}

	/** The graph area as shown: each graph's name, a separator or message as its text. */
	private List<String> shown() {
		List<String> l = new ArrayList<String>();
		ViewGroup block = a.findViewById(R.id.polGraphBlock);
		for (int i = 0; i < block.getChildCount(); i++) {
			// A plain TextView child is a separator or message and gets a "|" prefix. Any other
			// child is taken as a group of graph rows, each labelled by its R.id.name view. This
			// keeps a message apart from a pollutant name.
			if (block.getChildAt(i) instanceof TextView) l.add("|" + ((TextView) block.getChildAt(i)).getText());
			else for (int j = 0; j < ((ViewGroup) block.getChildAt(i)).getChildCount(); j++)
				l.add(((TextView) ((ViewGroup) block.getChildAt(i)).getChildAt(j).findViewById(R.id.name)).getText().toString());
		}
		return l;
	}

	@Test
	public void graphPerPollutant() throws Exception {
		JSONArray h = AppHost.feed("beijing").getJSONArray("historic");
		List<String> exp = new ArrayList<String>();
		for (int i = 0; i < h.length(); i++) {
			String p = h.getJSONObject(i).getString("pol");
			// The meteorological separator is expected before each series whose pol is "t", ahead
			// of that series' own name.
			if (p.equals("t")) exp.add("|" + a.getString(R.string.meteoinfo));
			exp.add(i18n.getPollutantName(a, p));
		}
		assertEquals(exp, shown());
		// A station whose feed has no series, chosen as the city picker does.
		new AppModel(a, MainActivity.widgetID).selectCity("Beijing", "Beijing Haidian", "北京海淀", "beijing/haidian");
		// Selecting a city reloads the feed asynchronously, so the single no-data message is
		// awaited rather than asserted at once.
		AppHost.await(() -> shown().equals(Arrays.asList("|" + a.getString(R.string.no_data))));
	}

	private long updated() {
		// Stored update time: it grows once a reload has saved a new feed, so the tests use it to
		// tell when a reload has ended.
		return AqiSettings.create(a, MainActivity.widgetID).getUpdateTime();
	}

	/** Takes the recorded service starts, checks each reloads with the given mode, starts them again. */
	private int reloads(reloadMode mode) {
		List<Intent> l = new ArrayList<Intent>();
		// Draining the whole queue means the returned count covers only starts made since the
		// previous call.
		for (Intent i; (i = shadowOf(a.getApplication()).getNextStartedService()) != null;) l.add(i);
		for (Intent i : l) {
			// The default of -1 makes a start without a reloadMode extra fail the check.
			assertEquals(mode.ordinal(), i.getIntExtra("reloadMode", -1));
			a.startService(i);
		}
		return l.size();
	}

	@Test
	public void pullAndMenuRefresh() throws Exception {
		// Without this wait, a reload from startup could finish after t0 is read and falsely
		// satisfy the later wait.
		AppHost.settle(1000); // the start's reloads end
		long t0 = updated();
		// A pull past the threshold reloads the feed in the foreground.
		PullToRefreshScrollView s = a.findViewById(R.id.scroll);
		float d = a.getResources().getDisplayMetrics().density;
		// Trace at density 1: down at y=10, moves to 30 and 90, up at 90. The release is 80 px
		// below the start, past the 64 dp threshold. Generally 90d−10 exceeds 64d whenever d is
		// above about 0.38. The first move gives the parent a chance to intercept once past the
		// touch slop.
		int[][] ev = { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, (int) (30 * d) },
				{ MotionEvent.ACTION_MOVE, (int) (90 * d) }, { MotionEvent.ACTION_UP, (int) (90 * d) } };
		for (int[] e : ev) s.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
		// The state goes to REFRESHING before the listener runs, so it can be checked right after
		// the up event.
		assertEquals(State.REFRESHING, s.getState());
		assertEquals(1, reloads(reloadMode.tForeground));
		// Both the newly stored feed and the spinner's return to RESET are required; the second
		// shows onRefreshComplete was called.
		AppHost.await(() -> updated() > t0 && ((PullToRefreshScrollView) a.findViewById(R.id.scroll)).getState() == State.RESET);
		// Menu Refresh from another page: back to Current, spinner on, one reload only.
		ViewPager pager = a.findViewById(R.id.pager);
		pager.setCurrentItem(3);
		AppHost.pump();
		long t1 = updated();
		shadowOf(a).clickMenuItem(R.id.action_refresh);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Index 1 is the Current page; the Refresh menu item must move the pager back there from
		// page 3.
		assertEquals(1, pager.getCurrentItem());
		// MANUAL_REFRESHING, not REFRESHING, shows that the spinner came from setRefreshing rather
		// than from a pull.
		assertEquals(State.MANUAL_REFRESHING, ((PullToRefreshScrollView) a.findViewById(R.id.scroll)).getState());
		assertEquals(1, reloads(reloadMode.tGoToMainView));
		AppHost.await(() -> updated() > t1 && ((PullToRefreshScrollView) a.findViewById(R.id.scroll)).getState() == State.RESET);
	}

	/** A tap on a sponsored link opens the feed's link page in the browser. */
	@Test
	public void sponsoredLinkOpensItsPage() throws Exception {
		android.view.View link = a.findViewById(R.id.act_sponsoredlink_top1);
		assertEquals(android.view.View.VISIBLE, link.getVisibility());
		// A lone up event at (1,1) stands in for a tap on the link.
		link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		String url = AppHost.feed("beijing").getJSONArray("slinkstop").getJSONObject(0).getString("url");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// Only the prefix is compared: the feed's URL, the link index 0 and a city parameter whose
		// value is not checked.
		assertTrue(i.getDataString().startsWith(url + "&slink=0&city="));
	}
}

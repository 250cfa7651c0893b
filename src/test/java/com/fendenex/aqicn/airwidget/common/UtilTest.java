/*
 * Checks Util's language helpers against a table of locales and the long update-time string in one
 * fixed zone. Each test changes the JVM default locale (and zone) and puts the saved values back
 * in finally, so later tests see the original defaults.
 */
package com.fendenex.aqicn.airwidget.common;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	@Test
	public void languageMapping() {
		Locale saved = Locale.getDefault();
		// Each pair is a language tag and the code both getShortLang and getLang must return;
		// it-IT shows a language outside the table mapping to "en".
		String[][] cases = { { "zh-CN", "cn" }, { "zh-HK", "hk" }, { "ja-JP", "jp" }, { "ko-KR", "kr" },
				{ "th", "th" }, { "es", "es" }, { "fr", "fr" }, { "de", "de" }, { "nl", "nl" },
				{ "en-US", "en" }, { "it-IT", "en" } };
		try {
			for (String[] c : cases) {
				Locale.setDefault(Locale.forLanguageTag(c[0]));
				assertEquals(c[0], c[1], Util.getShortLang());
				assertEquals(c[0], c[1], Util.getLang());
				// useEnglish must be true for every case but cn and hk, e.g. ja-JP gives "jp" and
				// true.
				assertEquals(c[0], !c[1].equals("cn") && !c[1].equals("hk"), Util.useEnglish());
			}
		} finally {
			Locale.setDefault(saved);
		}
	}

	/** The long update time near local midnight: date and time of one zone (New York, UTC-5). */
	@Test
	public void updateTimeDateFollowsTime() throws Exception {
		Locale saved = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		try {
			Locale.setDefault(Locale.US);
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			// shown an hour later: 2026-12-18 00:30 UTC, Dec 17 7:30 PM in New York
			JSONObject aqi = new JSONObject().put("time", "" + (1797553800L - 3600));
			// The date must follow the New York time, Dec 17, not the UTC date Dec 18.
			assertEquals("Dec 17, 2026 7:30 PM", i18n.getUpdateTimeLongString(aqi));
		} finally {
			Locale.setDefault(saved);
			TimeZone.setDefault(zone);
		}
	}
}

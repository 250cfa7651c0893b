package com.fendenex.aqicn.airwidget.common;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	@Test
	public void languageMapping() {
		Locale saved = Locale.getDefault();
		String[][] cases = { { "zh-CN", "cn" }, { "zh-HK", "hk" }, { "ja-JP", "jp" }, { "ko-KR", "kr" },
				{ "th", "th" }, { "es", "es" }, { "fr", "fr" }, { "de", "de" }, { "nl", "nl" },
				{ "en-US", "en" }, { "it-IT", "en" } };
		try {
			for (String[] c : cases) {
				Locale.setDefault(Locale.forLanguageTag(c[0]));
				assertEquals(c[0], c[1], Util.getShortLang());
				assertEquals(c[0], c[1], Util.getLang());
				assertEquals(c[0], !c[1].equals("cn") && !c[1].equals("hk"), Util.useEnglish());
			}
		} finally {
			Locale.setDefault(saved);
		}
	}
}

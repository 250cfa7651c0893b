package com.fendenex.aqicn.airwidget.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Helpers shared by the screens, the widgets and the services: the phone language as the feed's
 * short codes, URL encoding and the query suffixes sent with each request.
 */
public class Util {

	/**
	 * The phone language as one of the short codes the feed keys and CityNames use: en, cn, hk,
	 * jp, kr, th, es, fr, de, nl. Traditional Chinese (zh-TW, zh-HK, zh-MO or the Hant script)
	 * gives hk, any other Chinese cn; a language without its own code gives en.
	 */
	public static String getShortLang() {
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		String country = locale.getCountry();

		if (lang.equals("zh")) {
			// toString() carries the script as "_#Hant" where the locale has one.
			if (country.equals("TW") || country.equals("HK") || country.equals("MO")
					|| locale.toString().contains("Hant"))
				return "hk";
			return "cn";
		}
		if (lang.equals("ja")) return "jp";
		if (lang.equals("ko")) return "kr";
		if (lang.equals("th") || lang.equals("es") || lang.equals("fr")
				|| lang.equals("de") || lang.equals("nl"))
			return lang;
		return "en";
	}

	/**
	 * The language whose texts are taken from the feed ("info" + lang, "updateinfo" + lang, the
	 * per-language entries of sponsored links and extra info). The callers compare and key it with
	 * the same short codes as getShortLang(), so it is that code.
	 */
	public static String getLang() {
		return getShortLang();
	}

	/**
	 * getLang() ready to replace the "LANG" marker inside a URL.
	 */
	public static String getUrlEncodedLang() {
		return urlEncode(getLang());
	}

	/**
	 * False when the phone language is Chinese (cn or hk), where city names show in their native
	 * form first.
	 */
	public static boolean useEnglish() {
		String lang = getShortLang();
		return !(lang.equals("cn") || lang.equals("hk"));
	}

	/**
	 * The word separator put between two parts of a text, such as a time and a city name: none
	 * for Chinese and Japanese, which do not separate words, else one space.
	 */
	public static String space() {
		String lang = getShortLang();
		if (lang.equals("cn") || lang.equals("hk") || lang.equals("jp"))
			return "";
		return " ";
	}

	/**
	 * UTF-8 URL encoding. A null string gives "".
	 */
	public static String urlEncode(String s) {
		if (s == null) return "";
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			XLog.nope();
			return s;
		}
	}

	/**
	 * The text of a raw resource, read as UTF-8. Returns "" when it cannot be read.
	 */
	public static String getRawResource(Context ctx, int id) {
		InputStream in = null;
		try {
			in = ctx.getResources().openRawResource(id);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} catch (Exception e) {
			XLog.nope();
			return "";
		} finally {
			if (in != null) {
				try { in.close(); } catch (Exception e) {}
			}
		}
	}

	/**
	 * Query suffix sent with data requests: "&lang=<short lang>&v=<versionCode>".
	 */
	public static String getDataUrlExtraInfo(Context ctx) {
		return "&lang=" + getUrlEncodedLang() + "&v=" + getVersionCode(ctx);
	}

	/**
	 * getDataUrlExtraInfo() followed by "&devid=<id>", the id of this installation.
	 */
	public static String getUrlExtraInfoWithDevId(Context ctx) {
		return getDataUrlExtraInfo(ctx) + "&devid=" + urlEncode(getDeviceId(ctx));
	}

	/**
	 * Campaign parameters for the pages opened in the browser:
	 * "&utm_source=android&utm_medium=app&utm_campaign=v<versionCode>&utm_content=<short lang>".
	 */
	public static String getUtmUrlExtraInfo(Context ctx) {
		return "&utm_source=android&utm_medium=app&utm_campaign=v" + getVersionCode(ctx)
				+ "&utm_content=" + getUrlEncodedLang();
	}

	/**
	 * True on the Android phones sold by Microsoft (the Nokia X family): it tests the device
	 * manufacturer string (Build.MANUFACTURER) for "Microsoft" or "Nokia". Their launcher does not
	 * show widgets transparently, so the widget transparency setting is hidden there.
	 */
	public static boolean isMsPhone() {
		String m = Build.MANUFACTURER;
		if (m == null) return false;
		m = m.trim();
		return m.equalsIgnoreCase("Microsoft") || m.equalsIgnoreCase("Nokia");
	}

	/**
	 * The app's version code, 0 if the package info cannot be read.
	 */
	private static int getVersionCode(Context ctx) {
		int v = 0;
		try {
			v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			XLog.nope();
		}
		return v;
	}

	/**
	 * The device id, Settings.Secure.ANDROID_ID.
	 */
	private static String getDeviceId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}

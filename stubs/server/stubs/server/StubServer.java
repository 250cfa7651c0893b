package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN, not part of the app: a small working replacement for the app's data servers, for the
 * tests and the start command (the JDK's HTTP server, org.json). HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443 (key store
 * at -Dstub.keystore, password "stubpass"); stubs/hosts points the app's host names here, so the
 * server answers by path whatever the host. Every answer is computed from the request, the station
 * data file (-Dstub.data dir, stations.json) and the current time. Unknown query params are ignored.
 *
 * Paths (any method):
 *  .../json/android/KEY/v11.json?cityID=ID  the station's feed (below); KEY may contain '/'; KEY
 *                                          "nokey" = the first station whose u is ID; unknown: {}
 *  .../json/android/KEY/v10.json            compact update {"a": aqi, "u": time, "t": temp, "n": [en, native]}
 *  /mapq/nearest/?geo=1/LAT/LON[/ACC/]&n=N  {"d": [station]} by distance; no geo: the data file's
 *                                          "network" point (the caller's network location); n caps (10)
 *  /services/citysearch/?android&city=TEXT  {"d": [station]} whose names (nlo, nna, alt) contain TEXT,
 *                                          ignoring case
 *  /mapi/?bounds=S,W,N,E&zoom=Z             {"d": [station]} inside the box
 *  /wgt/KEY.png                             share image: one block in the station's AQI colour
 *  /tools/imgupld/  (multipart POST)        keeps the part that has a filename; {"status": "ok"}
 *  any other *.png (map tiles /z/x/y.png)   one plain tile
 *
 * Station entry: {"key", "u": city id, "nlo": latin name, "nna": native name, "pol": dominant
 *   pollutant, "v": AQI, "t": unix seconds, "g": [lat, lon]}
 *
 * Feed (v11), "time" = now rounded down to the hour, unix seconds:
 *  {"aqi", "time", "nameen", "namena", "cityID",
 *   "ids": {"url": key, "path": key, "curl": city page URL, "key": key},
 *   "ctemp": degrees C, "cwind": [m/s, degrees],
 *   "historic": [{"pol": id, "data": series}...]  one entry per pollutant of the station, in the data
 *       file's order (pm25.. co, then t w h d p); series = hours back from "time" (0 = now), 48 values,
 *   "forecast": {"u": [page URL, page name], "l", "h": min/max temperature of the next 24 h (C),
 *       "ten": summary text, "start": unix seconds (a 3-hour boundary), series in hours from start:
 *       "ws", "wg": wind speed and gust m/s (hourly), "wd": degrees (hourly), "temp": C (every
 *       3rd hour, if the station's "fc" has "temp"), "aqi": AQI (hourly, if "fc" has "aqi")},
 *   "nearest": [station, the station itself first], "wgt": share image URL, "infoen", "infocn",
 *   + the station's "extra" block as is (attr, cityinfo, extrainfo, vcode, updateinfo<lang>,
 *     slinks<position>)}
 * Series use common.Decoder's format with its defaults (step 1): "#scale," then one letter per value
 * (a..z = +0..+25, A..Z = -1..-26, !n = +n, $n = -n on a running total) and "#n" = next value n
 * hours after the previous one.
 */
public class StubServer {
	private static HttpServer http;
	private static HttpsServer https;
	private static List<JSONObject> stations;
	private static JSONArray network;
	private static volatile byte[] lastUpload;
	private static volatile int uploads;

	public static synchronized void start() throws Exception {
		if (http != null) return;
		JSONObject data = new JSONObject(new String(Files.readAllBytes(
				Paths.get(System.getProperty("stub.data"), "stations.json")), StandardCharsets.UTF_8));
		JSONArray all = data.getJSONArray("stations");
		stations = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) stations.add(all.getJSONObject(i));
		network = data.getJSONArray("network");

		char[] pass = "stubpass".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", StubServer::handle);
			s.start();
		}
	}

	public static synchronized void stop() {
		if (http == null) return;
		http.stop(0);
		https.stop(0);
		http = null;
		https = null;
	}

	/** The file part of the last picture upload, null before the first. */
	public static byte[] lastUpload() {
		return lastUpload;
	}

	/** Number of picture uploads received since the start of the JVM. */
	public static int uploads() {
		return uploads;
	}

	private static void handle(HttpExchange x) {
		try {
			String path = x.getRequestURI().getPath();
			Map<String, String> q = new HashMap<String, String>();
			String raw = x.getRequestURI().getRawQuery();
			for (String p : (raw == null ? "" : raw).split("&")) {
				int e = p.indexOf('=');
				if (e > 0) q.put(p.substring(0, e), URLDecoder.decode(p.substring(e + 1), "UTF-8"));
			}
			long now = System.currentTimeMillis() / 3600000 * 3600;
			JSONObject reply;
			if (path.startsWith("/tools/imgupld/")) {
				lastUpload = filePart(readAll(x.getRequestBody()), x.getRequestHeaders().getFirst("Content-Type"));
				uploads++;
				reply = map("status", "ok");
			} else if (path.contains("/json/android/") && path.matches(".*/v1[01]\\.json")) {
				String key = path.substring(path.indexOf("/json/android/") + 14, path.length() - 9);
				JSONObject st = null;
				for (JSONObject s : stations)
					if (st == null && (key.equals("nokey") ? s.getString("u").equals(q.get("cityID")) : s.getString("key").equals(key)))
						st = s;
				reply = st == null ? map() : path.endsWith("v11.json") ? feed(st, now) : map("a", st.get("v"), "u", now,
						"t", base(st).opt("t"), "n", Arrays.asList(st.get("nlo"), st.get("nna")));
			} else if (path.startsWith("/mapq/nearest/")) {
				String[] geo = q.containsKey("geo") ? q.get("geo").split("/") : null;
				reply = map("d", nearest(geo != null ? Double.parseDouble(geo[1]) : network.getDouble(0),
						geo != null ? Double.parseDouble(geo[2]) : network.getDouble(1),
						q.containsKey("n") ? Integer.parseInt(q.get("n")) : 10, now));
			} else if (path.startsWith("/services/citysearch/")) {
				String text = q.containsKey("city") ? q.get("city").toLowerCase(Locale.ROOT) : "";
				List<Object> d = new ArrayList<Object>();
				for (JSONObject s : stations) {
					String names = s.getString("nlo") + "|" + s.getString("nna") + "|" + s.optJSONArray("alt");
					if (names.toLowerCase(Locale.ROOT).contains(text)) d.add(entry(s, now));
				}
				reply = map("d", d);
			} else if (path.startsWith("/mapi/") && q.containsKey("bounds")) {
				String[] b = q.get("bounds").split(",");
				List<Object> d = new ArrayList<Object>();
				for (JSONObject s : stations) {
					double lat = s.getJSONArray("g").getDouble(0), lon = s.getJSONArray("g").getDouble(1);
					if (lat >= Double.parseDouble(b[0]) && lon >= Double.parseDouble(b[1])
							&& lat <= Double.parseDouble(b[2]) && lon <= Double.parseDouble(b[3]))
						d.add(entry(s, now));
				}
				reply = map("d", d);
			} else if (path.startsWith("/wgt/") && path.endsWith(".png")) {
				int aqi = -1;
				for (JSONObject s : stations)
					if (path.equals("/wgt/" + s.getString("key") + ".png")) aqi = s.getInt("v");
				int[] colors = { 0x009966, 0xffde33, 0xff9933, 0xcc0033, 0x660099, 0x7e0023 }, limits = { 50, 100, 150, 200, 300 };
				int i = 0;
				while (i < 5 && aqi >= limits[i]) i++;
				send(x, 200, "image/png", png(320, 160, aqi < 0 ? 0x666666 : colors[i]));
				return;
			} else if (path.endsWith(".png")) {
				send(x, 200, "image/png", png(256, 256, 0xf2efe9));
				return;
			} else {
				send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(x, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			x.close();
		}
	}

	private static JSONObject feed(JSONObject st, long now) throws Exception {
		String key = st.getString("key");
		JSONObject base = base(st);
		List<Object> hist = new ArrayList<Object>();
		int i = 0;
		for (Iterator<String> it = base.keys(); it.hasNext(); i++) {
			String p = it.next();
			double b = base.getDouble(p), amp = p.equals("t") || p.equals("d") || p.equals("p") ? 4 : b * 0.3;
			double[] v = new double[48];
			for (int h = 0; h < v.length; h++)
				v[h] = b + amp * (Math.sin(Math.PI * h / 12) * Math.cos(i) + 0.3 * Math.sin(1.7 * h));
			hist.add(map("pol", p, "data", enc(v, p.equals("t") || p.equals("w") || p.equals("d") ? 10 : 1)));
		}
		JSONArray g = st.getJSONArray("g");
		JSONObject f = map("aqi", st.get("v"), "time", now, "nameen", st.get("nlo"), "namena", st.get("nna"),
				"cityID", st.get("u"),
				"ids", map("url", key, "path", key, "curl", "http://www.service.example/city/" + key + "/", "key", key),
				"ctemp", base.opt("t"), "cwind", base.has("w") ? Arrays.asList(base.get("w"), st.get("wd")) : null,
				"historic", hist, "nearest", nearest(g.getDouble(0), g.getDouble(1), 6, now),
				"wgt", "http://www.service.example/wgt/" + key + ".png",
				"infoen", "Main pollutant: " + st.get("pol"), "infocn", "首要污染物: " + st.get("pol"));
		if (st.has("fc")) {
			String fc = st.getJSONArray("fc").toString();
			double w = base.optDouble("w", 2), t = base.optDouble("t", 10);
			double[] ws = new double[48], wg = new double[48], wd = new double[48], temp = new double[48], aqi = new double[48];
			double lo = 99, hi = -99, gust = 0;
			for (int k = 0; k < 48; k++) {
				ws[k] = w * (1 + 0.5 * Math.sin(k / 5.0));
				wg[k] = ws[k] * 1.5 + 1;
				gust = Math.max(gust, wg[k]);
				wd[k] = (st.getDouble("wd") + 7 * k) % 360;
				temp[k] = k % 3 == 0 ? t + 5 * Math.sin(Math.PI * k / 12) : Double.NaN;
				if (k < 24 && k % 3 == 0) {
					lo = Math.min(lo, temp[k]);
					hi = Math.max(hi, temp[k]);
				}
				aqi[k] = st.getDouble("v") * (1 + 0.4 * Math.sin(k / 7.0));
			}
			JSONObject fo = map("u", Arrays.asList("http://www.service.example/forecast/" + key + "/", "www.service.example/forecast"),
					"ten", "Gusts up to " + Math.round(gust) + " m/s", "start", now / 10800 * 10800,
					"ws", enc(ws, 10), "wg", enc(wg, 10), "wd", enc(wd, 1));
			if (fc.contains("\"temp\"")) fo.put("l", "" + Math.round(lo)).put("h", "" + Math.round(hi)).put("temp", enc(temp, 10));
			if (fc.contains("\"aqi\"")) fo.put("aqi", enc(aqi, 1));
			f.put("forecast", fo);
		}
		JSONObject extra = st.optJSONObject("extra");
		for (Iterator<String> it = extra == null ? null : extra.keys(); it != null && it.hasNext();) {
			String k = it.next();
			f.put(k, extra.get(k));
		}
		return f;
	}

	/** The encoder matching common.Decoder (defaults): NaN values are left out (a time gap). */
	static String enc(double[] v, int scale) {
		StringBuilder b = new StringBuilder("#" + scale + ",");
		long prev = 0;
		int last = -1;
		for (int h = 0; h < v.length; h++) {
			if (Double.isNaN(v[h])) continue;
			if (h - last != 1) b.append('#').append(h - last);
			long n = Math.round(v[h] * scale), d = n - prev;
			b.append(d >= 0 && d < 26 ? "" + (char) ('a' + d) : d < 0 && d >= -26 ? "" + (char) ('A' - 1 - d) : (d > 0 ? "!" : "$") + Math.abs(d));
			prev = n;
			last = h;
		}
		return b.toString();
	}

	private static List<Object> nearest(final double lat, final double lon, int n, long now) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>(stations);
		l.sort((a, b) -> Double.compare(dist(a, lat, lon), dist(b, lat, lon)));
		List<Object> d = new ArrayList<Object>();
		for (JSONObject s : l.subList(0, Math.min(n, l.size()))) d.add(entry(s, now));
		return d;
	}

	private static double dist(JSONObject s, double lat, double lon) {
		JSONArray g = s.optJSONArray("g");
		double dy = g.optDouble(0) - lat, dx = (g.optDouble(1) - lon) * Math.cos(Math.toRadians(lat));
		return dx * dx + dy * dy;
	}

	private static JSONObject entry(JSONObject s, long now) throws Exception {
		return map("key", s.get("key"), "u", s.get("u"), "nlo", s.get("nlo"), "nna", s.get("nna"), "pol", s.get("pol"),
				"v", s.get("v"), "t", now, "g", s.get("g"));
	}

	private static JSONObject base(JSONObject st) {
		return st.has("base") ? st.optJSONObject("base") : new JSONObject();
	}

	/** A JSON object of the given keys and values; lists become arrays, null values are left out. */
	private static JSONObject map(Object... kv) throws Exception {
		JSONObject m = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], JSONObject.wrap(kv[i + 1]));
		return m;
	}

	private static byte[] png(int w, int h, int rgb) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[w * h];
		Arrays.fill(px, rgb);
		img.setRGB(0, 0, w, h, px, 0, w);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static byte[] filePart(byte[] body, String type) {
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0];
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n");
			if (h > 0 && part.substring(0, h).contains("filename="))
				return part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws Exception {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		x.getResponseBody().write(body);
		x.close();
	}
}

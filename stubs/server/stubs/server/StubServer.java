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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN, not part of the app: a small working replacement for the app's data servers, for the
 * tests and the start command (JDK only). HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443 (key store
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
	private static List<Map<String, Object>> stations;
	private static List<Object> network;
	private static volatile byte[] lastUpload;
	private static volatile int uploads;

	@SuppressWarnings("unchecked")
	public static synchronized void start() throws Exception {
		if (http != null) return;
		Map<String, Object> data = (Map<String, Object>) parse(new String(Files.readAllBytes(
				Paths.get(System.getProperty("stub.data"), "stations.json")), StandardCharsets.UTF_8), new int[1]);
		stations = (List<Map<String, Object>>) (List<?>) data.get("stations");
		network = (List<Object>) data.get("network");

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
			Object reply;
			if (path.startsWith("/tools/imgupld/")) {
				lastUpload = filePart(readAll(x.getRequestBody()), x.getRequestHeaders().getFirst("Content-Type"));
				uploads++;
				reply = map("status", "ok");
			} else if (path.contains("/json/android/") && path.matches(".*/v1[01]\\.json")) {
				String key = path.substring(path.indexOf("/json/android/") + 14, path.length() - 9);
				Map<String, Object> st = null;
				for (Map<String, Object> s : stations)
					if (st == null && (key.equals("nokey") ? s.get("u").equals(q.get("cityID")) : s.get("key").equals(key)))
						st = s;
				reply = st == null ? map() : path.endsWith("v11.json") ? feed(st, now) : map("a", st.get("v"), "u", now,
						"t", base(st).get("t"), "n", Arrays.asList(st.get("nlo"), st.get("nna")));
			} else if (path.startsWith("/mapq/nearest/")) {
				String[] geo = q.containsKey("geo") ? q.get("geo").split("/") : null;
				reply = map("d", nearest(geo != null ? Double.parseDouble(geo[1]) : num(network.get(0)),
						geo != null ? Double.parseDouble(geo[2]) : num(network.get(1)),
						q.containsKey("n") ? Integer.parseInt(q.get("n")) : 10, now));
			} else if (path.startsWith("/services/citysearch/")) {
				String text = q.containsKey("city") ? q.get("city").toLowerCase(Locale.ROOT) : "";
				List<Object> d = new ArrayList<Object>();
				for (Map<String, Object> s : stations) {
					List<Object> names = new ArrayList<Object>(Arrays.asList(s.get("nlo"), s.get("nna")));
					if (s.containsKey("alt")) names.addAll((List<?>) s.get("alt"));
					if (names.toString().toLowerCase(Locale.ROOT).contains(text)) d.add(entry(s, now));
				}
				reply = map("d", d);
			} else if (path.startsWith("/mapi/") && q.containsKey("bounds")) {
				String[] b = q.get("bounds").split(",");
				List<Object> d = new ArrayList<Object>();
				for (Map<String, Object> s : stations) {
					double lat = num(((List<?>) s.get("g")).get(0)), lon = num(((List<?>) s.get("g")).get(1));
					if (lat >= Double.parseDouble(b[0]) && lon >= Double.parseDouble(b[1])
							&& lat <= Double.parseDouble(b[2]) && lon <= Double.parseDouble(b[3]))
						d.add(entry(s, now));
				}
				reply = map("d", d);
			} else if (path.startsWith("/wgt/") && path.endsWith(".png")) {
				int aqi = -1;
				for (Map<String, Object> s : stations)
					if (path.equals("/wgt/" + s.get("key") + ".png")) aqi = (int) num(s.get("v"));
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
			StringBuilder b = new StringBuilder();
			write(b, reply);
			send(x, 200, "application/json; charset=utf-8", b.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			x.close();
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> feed(Map<String, Object> st, long now) {
		String key = (String) st.get("key");
		Map<String, Object> base = base(st);
		List<Object> hist = new ArrayList<Object>();
		int i = 0;
		for (Map.Entry<String, Object> e : base.entrySet()) {
			String p = e.getKey();
			double b = num(e.getValue()), amp = p.equals("t") || p.equals("d") || p.equals("p") ? 4 : b * 0.3;
			double[] v = new double[48];
			for (int h = 0; h < v.length; h++)
				v[h] = b + amp * (Math.sin(Math.PI * h / 12) * Math.cos(i) + 0.3 * Math.sin(1.7 * h));
			hist.add(map("pol", p, "data", enc(v, p.equals("t") || p.equals("w") || p.equals("d") ? 10 : 1)));
			i++;
		}
		List<?> g = (List<?>) st.get("g");
		Map<String, Object> f = map("aqi", st.get("v"), "time", now, "nameen", st.get("nlo"), "namena", st.get("nna"),
				"cityID", st.get("u"),
				"ids", map("url", key, "path", key, "curl", "http://www.service.example/city/" + key + "/", "key", key),
				"ctemp", base.get("t"), "cwind", base.containsKey("w") ? Arrays.asList(base.get("w"), st.get("wd")) : null,
				"historic", hist, "nearest", nearest(num(g.get(0)), num(g.get(1)), 6, now),
				"wgt", "http://www.service.example/wgt/" + key + ".png",
				"infoen", "Main pollutant: " + st.get("pol"), "infocn", "首要污染物: " + st.get("pol"));
		if (st.containsKey("fc")) {
			List<?> fc = (List<?>) st.get("fc");
			double w = base.containsKey("w") ? num(base.get("w")) : 2, t = base.containsKey("t") ? num(base.get("t")) : 10;
			double[] ws = new double[48], wg = new double[48], wd = new double[48], temp = new double[48], aqi = new double[48];
			double lo = 99, hi = -99, gust = 0;
			for (int k = 0; k < 48; k++) {
				ws[k] = w * (1 + 0.5 * Math.sin(k / 5.0));
				wg[k] = ws[k] * 1.5 + 1;
				gust = Math.max(gust, wg[k]);
				wd[k] = (num(st.get("wd")) + 7 * k) % 360;
				temp[k] = k % 3 == 0 ? t + 5 * Math.sin(Math.PI * k / 12) : Double.NaN;
				if (k < 24 && k % 3 == 0) {
					lo = Math.min(lo, temp[k]);
					hi = Math.max(hi, temp[k]);
				}
				aqi[k] = num(st.get("v")) * (1 + 0.4 * Math.sin(k / 7.0));
			}
			Map<String, Object> fo = map("u", Arrays.asList("http://www.service.example/forecast/" + key + "/", "www.service.example/forecast"),
					"ten", "Gusts up to " + Math.round(gust) + " m/s", "start", now / 10800 * 10800,
					"ws", enc(ws, 10), "wg", enc(wg, 10), "wd", enc(wd, 1));
			if (fc.contains("temp")) fo.putAll(map("l", "" + Math.round(lo), "h", "" + Math.round(hi), "temp", enc(temp, 10)));
			if (fc.contains("aqi")) fo.put("aqi", enc(aqi, 1));
			f.put("forecast", fo);
		}
		if (st.containsKey("extra")) f.putAll((Map<String, Object>) st.get("extra"));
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

	private static List<Object> nearest(final double lat, final double lon, int n, long now) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>(stations);
		l.sort((a, b) -> Double.compare(dist(a, lat, lon), dist(b, lat, lon)));
		List<Object> d = new ArrayList<Object>();
		for (Map<String, Object> s : l.subList(0, Math.min(n, l.size()))) d.add(entry(s, now));
		return d;
	}

	private static double dist(Map<String, Object> s, double lat, double lon) {
		List<?> g = (List<?>) s.get("g");
		double dy = num(g.get(0)) - lat, dx = (num(g.get(1)) - lon) * Math.cos(Math.toRadians(lat));
		return dx * dx + dy * dy;
	}

	private static Map<String, Object> entry(Map<String, Object> s, long now) {
		return map("key", s.get("key"), "u", s.get("u"), "nlo", s.get("nlo"), "nna", s.get("nna"), "pol", s.get("pol"),
				"v", s.get("v"), "t", now, "g", s.get("g"));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> base(Map<String, Object> st) {
		return st.containsKey("base") ? (Map<String, Object>) st.get("base") : new HashMap<String, Object>();
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static double num(Object o) {
		return ((Number) o).doubleValue();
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

	/** JSON out: maps (null values left out), lists, strings, numbers (whole ones without ".0"). */
	private static void write(StringBuilder b, Object o) {
		if (o instanceof Map) {
			String sep = "{";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (e.getValue() == null) continue;
				b.append(sep);
				write(b, e.getKey());
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append(sep.equals("{") ? "{}" : "}");
		} else if (o instanceof List) {
			b.append('[');
			for (int i = 0; i < ((List<?>) o).size(); i++) {
				if (i > 0) b.append(',');
				write(b, ((List<?>) o).get(i));
			}
			b.append(']');
		} else if (o instanceof String) {
			b.append('"');
			for (char c : ((String) o).toCharArray())
				b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : "" + c);
			b.append('"');
		} else if (o instanceof Double && num(o) == Math.rint(num(o))) {
			b.append((long) num(o));
		} else {
			b.append(o);
		}
	}

	/** JSON in (the data file): objects keep their key order; numbers are Doubles. */
	private static Object parse(String s, int[] i) {
		while (Character.isWhitespace(s.charAt(i[0]))) i[0]++;
		char c = s.charAt(i[0]);
		if (c == '{' || c == '[') {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			List<Object> l = new ArrayList<Object>();
			i[0]++;
			while (true) {
				while (Character.isWhitespace(s.charAt(i[0]))) i[0]++;
				if (s.charAt(i[0]) == (c == '{' ? '}' : ']')) break;
				if (c == '[') {
					l.add(parse(s, i));
				} else {
					String k = (String) parse(s, i);
					i[0] = s.indexOf(':', i[0]) + 1;
					m.put(k, parse(s, i));
				}
				while (Character.isWhitespace(s.charAt(i[0]))) i[0]++;
				if (s.charAt(i[0]) == ',') i[0]++;
			}
			i[0]++;
			return c == '{' ? m : l;
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			for (i[0]++; s.charAt(i[0]) != '"'; i[0]++) {
				char d = s.charAt(i[0]);
				if (d == '\\') {
					d = s.charAt(++i[0]);
					if (d == 'u') {
						d = (char) Integer.parseInt(s.substring(i[0] + 1, i[0] + 5), 16);
						i[0] += 4;
					} else if (d == 'n') d = '\n';
				}
				b.append(d);
			}
			i[0]++;
			return b.toString();
		}
		int start = i[0];
		while (i[0] < s.length() && ",]} \r\n\t".indexOf(s.charAt(i[0])) < 0) i[0]++;
		String t = s.substring(start, i[0]);
		return t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : t.equals("null") ? null : (Object) Double.valueOf(t);
	}
}

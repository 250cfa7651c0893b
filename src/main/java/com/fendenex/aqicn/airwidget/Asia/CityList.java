/*
 * Reads bundled raw JSON resources: named strings from the keys resource and the city array from
 * the cities resource. It also provides a repeating-key XOR helper for strings.
 */
package com.fendenex.aqicn.airwidget.Asia;

import android.content.Context;

import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CityList looks up keys in the "keys" resource and loads the predefined city list
 *   from the "cities" resource.
 */
public class CityList {
    /**
     * Returns null when the name is absent or the resource is not valid JSON.
     */
    public static String getKey(Context ctx, String st) {
        String key = null;
        try {
            String text = Util.getRawResource(ctx, R.raw.keys);

            JSONObject json = new JSONObject(text);
            if (json.has(st))
                key = json.getString(st);
        } catch (JSONException e) {
            XLog.nope();
            XLog.nope();
        }
        return key;
    }

    /**
     * XORs each character with the key, cycling through the key. With a 3-character key, the
     * fourth input character uses key character 0 again. An empty key throws on any non-empty
     * input, and applying the same key twice restores the input.
     */
    static String xorDecode(String input, String key) {
        String o = "";
        int j = 0;
        for (int i = 0; i < input.length(); i++) {
            final char c = (char) (input.charAt(i) ^ key.charAt(j));
            j++;
            if (j == key.length())
                j = 0;
            o += c;
        }
        return o;
    }

    /**
     * Returns null if the resource does not parse as a JSON array.
     */
    static JSONArray getJSON(Context ctx) {
        JSONArray json = null;
        try {
            String text = Util.getRawResource(ctx, R.raw.cities);
            json = new JSONArray(text);
        } catch (JSONException e) {
            XLog.nope();
            XLog.nope();
        }
        return json;
    }
}

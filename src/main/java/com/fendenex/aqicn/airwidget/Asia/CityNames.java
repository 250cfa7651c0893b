/*
 * Picks display names for a station from the bundled names resource, which is parsed once and
 * cached in a static field. Each station maps to an array: index 0 holds the station's native
 * language code, and later indexes hold names per language as laid out in getName. get returns a
 * pair of a name in the phone language and a second name in another language, or null for unknown
 * stations.
 */
package com.fendenex.aqicn.airwidget.Asia;

import android.content.Context;
import android.util.Pair;

import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CityNames is the class which manage to get correct name of a station usually identified by id.
 */
public class CityNames {
    private static JSONObject mJSON = null;

    public static Pair<String, String> get(Context ctx, String city) {
        Pair<String, String> pair = null;
        try {
            // If parsing fails, mJSON stays null and the load is retried on the next call.
            if (mJSON == null) {
                String text = Util.getRawResource(ctx, R.raw.names);
                mJSON = new JSONObject(text);
            }

            if (mJSON.has(city)) {
                JSONArray jsonnames = mJSON.getJSONArray(city);
                String pl = Util.getShortLang();
                String nl = jsonnames.getString(0);

                // A station whose native code is "hk", seen on a "cn" phone, shows the "cn" name
                // first and the "hk" name plus the English name second.
                if (nl.compareTo("hk") == 0 && pl.compareTo("cn") == 0) {
                    String local = getName(jsonnames, pl);
                    String na = getName(jsonnames, nl);
                    na += (" " + getName(jsonnames, "en"));
                    pair = new Pair<String, String>(local, na);
                } else {
                    // The second name must use a language other than the phone's: an English phone
                    // falls back to "cn", and any other phone to "en".
                    if (pl.compareTo(nl) == 0) {
                        if (pl.compareTo("en") == 0)
                            nl = "cn";
                        else
                            nl = "en";
                    }
                    String local = getName(jsonnames, pl);
                    String na = getName(jsonnames, nl);

                    // The same switch applies when the two chosen names are identical text.
                    if (local.compareTo(na) == 0) {
                        if (pl.compareTo("en") == 0)
                            nl = "cn";
                        else
                            nl = "en";
                        na = getName(jsonnames, nl);
                    }
                    // For example, a "jp" station on a "de" phone with an empty German entry falls
                    // back to the English name first and keeps the Japanese name second.
                    if (local.length() == 0 && pl.compareTo(nl) != 0) {
                        pl = "en";
                        local = getName(jsonnames, pl);
                    }
                    if (na.length() == 0 && pl.compareTo("en") != 0) {
                        na = getName(jsonnames, "en");
                    }
                    // If no first name was found, the second is moved up and cleared, so the first
                    // slot is filled whenever either name exists.
                    if (local.length() == 0) {
                        local = na;
                        na = "";
                    }
                    if (na.compareTo(local) == 0) {
                        na = "";
                    }
                    pair = new Pair<String, String>(local, na);
                }
            }
        } catch (JSONException e) {
            XLog.nope();
        }
        return pair;
    }

    /**
     * Unknown codes fall back to index 1, the English name. An index past the end of the array
     * yields "".
     */
    private static String getName(JSONArray names, String lang) {
        String s = "";
        try {
            if (lang.compareTo("en") == 0)
                s = names.getString(1);
            else if (lang.compareTo("cn") == 0)
                s = names.getString(2);
            else if (lang.compareTo("jp") == 0)
                s = names.getString(3);
            else if (lang.compareTo("kr") == 0)
                s = names.getString(4);
            else if (lang.compareTo("hk") == 0)
                s = names.getString(5);
            else if (lang.compareTo("th") == 0)
                s = names.getString(6);
            else if (lang.compareTo("es") == 0)
                s = names.getString(7);
            else if (lang.compareTo("fr") == 0)
                s = names.getString(8);
            else if (lang.compareTo("de") == 0)
                s = names.getString(9);
            else if (lang.compareTo("nl") == 0)
                s = names.getString(10);
            else
                s = names.getString(1);

        } catch (JSONException e) {
        }
        return s;
    }

}

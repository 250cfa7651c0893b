/*
 * Fills the top, bottom and mid sponsored-link slots from the "slinks" arrays in the AQI settings,
 * and opens a browser when a slot is tapped. setup stores the model and passes each slot group an
 * id array of a container followed by link and separator pairs. Each link WebView receives
 * localized HTML, or is hidden when it has no text, and uses this object as its touch listener. On
 * release, getURI maps the touched view's id to a position and index, and getSponsoredLink builds
 * the address.
 */
package com.fendenex.aqicn.airwidget.views.subviews;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.model.AqiSettings;

import org.json.JSONArray;
import org.json.JSONObject;

public class SponsorsView implements View.OnTouchListener {
    /**
     * Set by setup; onTouch reads settings and the city name from it, so setup must run before any
     * touch.
     */
    private AppModel mModel;

    public void setup (AppModel model, View view) {
        mModel = model;

        setupSubMenu_sponsoredLinks (view, getSponsoredLinksModel (model.settings (), "top"),
                new int[] { R.id.sponsodredlinks_top, R.id.act_sponsoredlink_top1, -1, R.id.act_sponsoredlink_top2, R.id.act_sponsoredlink_sep_top1,
                        R.id.act_sponsoredlink_top3, R.id.act_sponsoredlink_sep_top2 });

        setupSubMenu_sponsoredLinks (view, getSponsoredLinksModel (model.settings (), "bottom"),
                new int[] { R.id.sponsodredlinks_bot, R.id.act_sponsoredlink_bot1, -1, R.id.act_sponsoredlink_bot2, R.id.act_sponsoredlink_sep_bot1,
                        R.id.act_sponsoredlink_bot3, R.id.act_sponsoredlink_sep_bot2 });

        setupSubMenu_sponsoredLinks (view, getSponsoredLinksModel (model.settings (), "mid"),
                new int[] { R.id.sponsodredlinks_mid, R.id.act_sponsoredlink_mid1, R.id.act_sponsoredlink_mid1 });
    }
    
    /**
     * Looks up the key "slinks" plus the position, such as "slinkstop". Returns null if the
     * settings have no AQI object or lack the key.
     */
    private JSONArray getSponsoredLinksModel (AqiSettings settings, String position) {
        JSONArray slinksModel = null;
        try {
            JSONObject aqicn = settings.getAQI ();
            if (aqicn != null) {
                slinksModel = aqicn.getJSONArray("slinks" + position);
            }
        }
        catch (Exception e) {}
        return slinksModel;
    }
    
    /**
     * Hides the container first and makes it visible only when at least one entry has text, so a
     * slot group with nothing to show stays hidden.
     */
    private void setupSubMenu_sponsoredLinks (View view, JSONArray model, int [] eltsIds) {
        View slinkslayout = null;

        if (eltsIds[0] != -1) {
            slinkslayout = view.findViewById (eltsIds[0]);
            slinkslayout.setVisibility (View.GONE);
        }

        try {
            // eltsIds holds the container, then pairs of (link view, separator view or -1)
            for (int i = 1; i < eltsIds.length; i += 2) {
                try {
                    String info = "";
                    // Pair index to array index: i = 1, 3, 5 gives entries 0, 1, 2.
                    int idx = (i - 1) / 2;
                    if ((model != null) && !model.isNull(idx)) {
                        JSONObject o = (JSONObject) model.get(idx);
                        String l = Util.getLang ();
                        // Falls back to the "en" text when there is none for the current language.
                        // If "en" is also missing, getString throws and this entry's views are
                        // left as they were.
                        if (!o.has(l)) l = "en";
                        info = o.getString(l);
                        // Replaces every "LANG" placeholder with the URL-encoded language code.
                        info = info.replaceAll ("LANG", Util.getUrlEncodedLang ());
                    }

                    WebView textView = (WebView)view.findViewById (eltsIds[i]);

                    if (info.length () == 0) {
                        // Loads an empty page before hiding, so older content is not kept in the
                        // WebView.
                        textView.loadDataWithBaseURL (null, "", "text/html", "utf-8", null);
                        textView.setVisibility (View.GONE);

                        // hide the separator
                        if ( (eltsIds[i + 1] != -1))
                            view.findViewById (eltsIds[i + 1]).setVisibility (View.GONE);
                    }
                    else {
                        if (slinkslayout != null) // if don't have container, the parent must decide if we does load the slink
                            slinkslayout.setVisibility (View.VISIBLE);

                        textView.loadDataWithBaseURL (null, info, "text/html", "utf-8", null);
                        textView.setVisibility (View.VISIBLE);
                        // Only views that show content receive the tap handler.
                        textView.setOnTouchListener (this);

                        // show the separator
                        if ( (eltsIds[i + 1] != -1))
                            view.findViewById (eltsIds[i + 1]).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) { }
            }
        }
        catch (Exception e) {
        }
    }

    protected String getSponsoredLink (AqiSettings settings, String position, int idx) {
        String r = "";
        try {
            JSONArray l = getSponsoredLinksModel (settings, position);
            if (l != null) {
                // The index must be in range; otherwise the exception leaves r empty and the
                // default page is used.
                JSONObject o = (JSONObject) l.get(idx);
                r = o.getString("url");
            }
        }
        catch (Exception e) {
        }

        // Without a stored address, falls back to the built-in page for this position.
        if (r.length() == 0)
            r = "http://air-quality.example/android/?position="+position;

        // The slot index is always appended; for example, "top" index 1 with no stored address
        // gives the default page plus "&slink=1".
        return r+"&slink="+idx;
    }

    /**
     * Maps a link view id to its position and index; any other id returns null, so the tap opens
     * nothing.
     */
    public String getURI (AqiSettings settings, int id) {
        String url = null;

        if (id == R.id.act_sponsoredlink_mid1) {
            url = getSponsoredLink (settings, "mid", 0);
        }

        if (id == R.id.act_sponsoredlink_top1) {
            url = getSponsoredLink (settings, "top", 0);
        }

        if (id == R.id.act_sponsoredlink_top2) {
            url = getSponsoredLink (settings, "top", 1);
        }

        if (id == R.id.act_sponsoredlink_top3) {
            url = getSponsoredLink (settings, "top", 2);
        }

        if (id == R.id.act_sponsoredlink_bot1) {
            url = getSponsoredLink (settings, "bottom", 0);
        }

        if (id == R.id.act_sponsoredlink_bot2) {
            url = getSponsoredLink (settings, "bottom", 1);
        }

        if (id == R.id.act_sponsoredlink_bot3) {
            url = getSponsoredLink (settings, "bottom", 2);
        }

        return url;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int id = v.getId();

            String url = getURI (mModel.settings (), id);

            // Appends the city name as given by urlname, unencoded.
            if (url != null)
                url += "&city="+mModel.urlname ();

            if (url != null)
                mModel.launchBrowser(url, true);
        }
        // Returns false so the WebView still handles the touch itself.
        return false;
    }
}

/*
 * Shows an update notice block when the AQI settings carry text meant for newer app versions, and
 * opens the update page when the notice is tapped. setup hides the block, asks getUpdateInfoModel
 * for HTML, and reveals the block with that HTML in a WebView only when it is non-empty.
 * getUpdateInfoModel compares the installed versionCode with the thresholds in the settings.
 */
package com.fendenex.aqicn.airwidget.views.subviews;

import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.AppModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateInfoView implements View.OnTouchListener {
    private AppModel mModel;

    public void setup (AppModel model, View view) {
        mModel = model;

        View block = view.findViewById (R.id.updateinfoBlock);
        // Hidden first, so the block is visible only after content loads without error.
        block.setVisibility (View.GONE);

        if (model.settings () != null) {
            WebView textView = (WebView) view.findViewById (R.id.updateinfoText);
            try {
                String info = getUpdateInfoModel (model);
                if ((info != null) && (info.length () != 0)) {
                    textView.loadDataWithBaseURL (null, info, "text/html", "utf-8", null);
                    block.setVisibility(View.VISIBLE);
                    textView.setOnTouchListener (this);
                }
                else {
                    // Clears any earlier content when there is nothing to show.
                    textView.loadDataWithBaseURL (null, "", "text/html", "utf-8", null);
                }
            } catch (Exception e){}
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int id = v.getId();

            String url = null;
            if (id == R.id.updateinfoText) {
                url = "http://air-quality.example/android/?update";
                // The city name is URL-encoded before it is appended.
                url += "&city=" + Util.urlEncode (mModel.urlname ());
            }

            if (url != null)
                mModel.launchBrowser(url, true);
        }
        // Returns false so the WebView still processes the touch.
        return false;
    }

    /**
     * Returns null when there is no AQI object or anything throws outside the extrainfo loop, and
     * an empty string when no threshold is above the installed version.
     */
    private String getUpdateInfoModel (final AppModel model) {
        try {
            JSONObject aqicn = model.settings ().getAQI ();
            if (aqicn == null) return null;

            PackageInfo pInfo = null;

            pInfo = model.activity ().getPackageManager ().getPackageInfo(model.activity ().getPackageName() , 0);
            int code = pInfo.versionCode;

            String info = "";
            XLog.nope();

            if (aqicn.has("extrainfo")) {
                try {
                    JSONArray l = aqicn.getJSONArray ("extrainfo");
                    // Takes the first entry whose "v" exceeds the installed code. Example: code 50
                    // with entries v 40 and v 60 picks the second, in the user's language or else
                    // "en".
                    for (int i=0; i<l.length (); i++) {
                        JSONObject o = (JSONObject) l.get (i);
                        int v = o.getInt ("v");
                        XLog.nope();
                        if (v > code) {
                            String l2 = Util.getLang ();
                            if (!o.has(l2)) l2 = "en";
                            info = o.getString(l2);
                            break;
                        }
                    }
                }
                catch (Exception e) {}
            }

            if (aqicn.has ("vcode")) {
                int vcode = aqicn.getInt ("vcode");
                // Example: code 50, vcode 55, extrainfo text "A" and updateinfoen "B" give
                // "A<br>B" when no text exists for the current language.
                if (vcode > code) {
                    if (info.length () != 0) info += "<br>";
                    if (aqicn.has ("updateinfo"+Util.getLang ()))
                        info += aqicn.getString("updateinfo"+Util.getLang ());
                    else if (aqicn.has ("updateinfoen"))
                        info += aqicn.getString("updateinfoen");
                }
            }

            // Replaces each "LANG" placeholder with the URL-encoded language code, as the sponsor
            // links do.
            info = info.replaceAll ("LANG", Util.getUrlEncodedLang ());

            return info;
        }
        catch (Exception e) {}
        return null;
    }

}

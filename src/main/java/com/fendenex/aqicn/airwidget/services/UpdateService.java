/*
 * Android service that refreshes one widget's air quality data on each start request and then
 * tells the rest of the app about the result. onStart reads the widget ID, a full/minimal flag and
 * a reload mode from the intent extras. It optionally geolocates first, then hands off to
 * asyncLoadAqiData, whose AsyncTask runs loadAqiData → getAqiInfo → loadHttpGet →
 * convertStreamToString off the main thread. The fetched JSON is stored into the widget's
 * AqiSettings object. Back on the main thread, onPostExecute refreshes the widget, may post a
 * status-bar notification, and broadcasts AQIUPDATED.
 */
package com.fendenex.aqicn.airwidget.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.SpannableString;

import com.fendenex.aqicn.airwidget.Asia.CityAirWidget;
import com.fendenex.aqicn.airwidget.Asia.CityList;
import com.fendenex.aqicn.airwidget.Asia.ClickActivity;
import com.fendenex.aqicn.airwidget.Asia.MainActivity;
import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.common.Conf;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.common.i18n;
import com.fendenex.aqicn.airwidget.graphics.WidgetColors;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.views.AppViewActivity;
import com.fendenex.aqicn.airwidget.views.widget.WidgetDisp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends Service {

    public static final String TAG = "[AirQualityUpdateService] ";
    /**
     * Action of the broadcast sent after every load attempt started from onStart; its extras are
     * "widgetID", "loadedOk" and "reloadMode", the mode as an integer from reloadMode.toInteger.
     */
    public static final String AQIUPDATED = "com.fendenex.aqicn.airwidget.intent.action.Asia.AQIUPDATED";
    public static final String AQI_SHOW_LOADING_SPINNER = "com.fendenex.aqicn.airwidget.intent.action.Asia.AQI_SHOW_LOADING_SPINNER";
    public static final String AQI_GOTO_MAIN_VIEW = "com.fendenex.aqicn.airwidget.intent.action.Asia.AQI_GOTO_MAIN_VIEW";

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onStart(Intent intent, int startid) {
        XLog.nope();

        // A null intent or an intent without extras does nothing: no load and no broadcast.
        if (intent!=null) {
            Bundle extras = intent.getExtras();
            if (extras!=null) {
                try {
                    // Defaults when an extra is absent: "full" becomes true, "cityID" becomes -1,
                    // and "reloadMode" becomes whatever reloadMode.fromInteger(0) yields.
                    final boolean fullUpdate = extras.getBoolean("full", true);
                    final int widgetID = extras.getInt("cityID", -1);
                    final WidgetDisp.reloadMode mode = WidgetDisp.reloadMode.fromInteger(extras.getInt("reloadMode", 0));
                    XLog.nope();

                    // If no settings can be built for this ID, the request ends without loading or
                    // broadcasting.
                    final AqiSettings settings = AqiSettings.create(this, widgetID);
                    if (settings != null) {
                        // Geolocation runs when the widget is set to autolocate, or when the
                        // caller explicitly asked to geolocate and open the main view, even for a
                        // non-autolocating widget.
                        if (settings.useAutolocate() || mode == WidgetDisp.reloadMode.tGeolocateAndGoToMainView) {
                            TimeoutableLocationListener geo = new TimeoutableLocationListener();
                            // When startGeoLoc returns true, the load is deferred to the callback,
                            // which receives the geolocation outcome.
                            if (geo.startGeoLoc(this, new TimeoutableLocationListener.LocationTimeoutListener() {
                                @Override
                                public void onGeolocDone(TimeoutableLocationListener.GeoLocInfo geoinfo) {
                                    // download aqi info
                                    asyncLoadAqiData(widgetID, settings, geoinfo, mode, fullUpdate);
                                }
                            })) {
                                XLog.nope();
                            } else
                            {
                                XLog.nope();
                                // Geolocation could not be started, so the load still goes ahead,
                                // carrying an error GeoLocInfo instead of a position.
                                asyncLoadAqiData(widgetID, settings, TimeoutableLocationListener.GeoLocInfo.createError(2), mode, fullUpdate);
                            }
                        } else {
                            XLog.nope();
                            // A null geoloc makes getAqiInfo build its URL from the city key
                            // alone.
                            asyncLoadAqiData(widgetID, settings, null, mode, fullUpdate);
                        }
                    } else {
                        XLog.nope();
                    }
                }
                catch (Exception e) {
                    XLog.nope();
                }
            }
        }
        XLog.nope();
    }

    private void aysncNotifyUpdate(final int cityID, final boolean loadedOk, final WidgetDisp.reloadMode mode) {
        // The widget ID travels under the key "widgetID", although the parameter is called cityID;
        // receivers must read that key.
        Intent i = new Intent();
        i.setAction(AQIUPDATED);
        i.putExtra("widgetID", cityID);
        i.putExtra("loadedOk", loadedOk);
        i.putExtra("reloadMode", WidgetDisp.reloadMode.toInteger(mode));
        sendBroadcast(i);
    }

    private void asyncLoadAqiData(final int widgetID, final AqiSettings settings, final TimeoutableLocationListener.GeoLocInfo geoloc, final WidgetDisp.reloadMode reloadMode, final boolean fullUpdate) {
        // Computed once, before the task starts, and captured by onPostExecute so the final
        // success flag can account for geolocation.
        final boolean isGeolocValid = (geoloc!=null) && geoloc.isValid();

        // once the work is done, the widget and the listeners of AQIUPDATED are notified
        class LongOpArg {
            public Context context = null;
            public AqiSettings settings = null;
            public int widgetID;
            public boolean loaded = false;
            public TimeoutableLocationListener.GeoLocInfo geoloc = null;
            public WidgetDisp.reloadMode reloadMode = WidgetDisp.reloadMode.tSilent;
            public LongOpArg(Context c, AqiSettings s, int id, TimeoutableLocationListener.GeoLocInfo g, WidgetDisp.reloadMode mode) {
                this.reloadMode = mode;
                this.context = c;
                this.settings=s;
                this.widgetID = id;
                this.geoloc = g;
            }
        }

        // doInBackground performs the network I/O off the main thread. onPostExecute runs on the
        // main thread, where the widget refresh, the notification and the broadcast happen;
        // fullUpdate is captured from the enclosing call.
        class LongOperation extends AsyncTask<LongOpArg, Void, LongOpArg> {
            @Override
            protected LongOpArg doInBackground(LongOpArg... s) {
                XLog.nope();
                // Only the first argument is used; execute is always given exactly one.
                s[0].loaded = loadAqiData(s[0].settings, s[0].geoloc, fullUpdate);
                XLog.nope();
                return s[0];
            }
            @Override
            protected void onPostExecute(LongOpArg arg) {
                XLog.nope();
                // The widget is refreshed whether or not loading succeeded, so it can show a
                // failure state.
                CityAirWidget.sendRefreshEvent(arg.context, arg.widgetID, "com.fendenex.aqicn.airwidget.intent.action.REFRESH");

                // Loading failures therefore leave any existing notification untouched.
                if (arg.loaded) // we only create a notification if data has been loaded properly
                    createNotification(arg.settings, arg.widgetID);
                boolean loadedOk = arg.loaded;
                // In geolocate-and-go-to-main-view mode, a missing or invalid position is reported
                // as a failure even when city-based data did load.
                if (arg.reloadMode == WidgetDisp.reloadMode.tGeolocateAndGoToMainView && !isGeolocValid) {
                    XLog.nope();
                    loadedOk = false;
                }

                aysncNotifyUpdate(arg.widgetID, loadedOk, arg.reloadMode);

                XLog.nope();
            }
        }

        // Each start request creates its own task, so concurrent requests for different widgets
        // each produce their own broadcast.
        new LongOperation().execute(new LongOpArg(this, settings, widgetID, geoloc, reloadMode));

    }

    /**
     * Returns true whenever a JSON object was obtained, even if storing it into settings then
     * throws. Network and parse problems are logged and yield false.
     */
    private boolean loadAqiData(final AqiSettings settings, final TimeoutableLocationListener.GeoLocInfo geoloc, final boolean fullUpdate) {
        JSONObject json = null;
        XLog.nope();
        try {
            json = getAqiInfo(this, settings, geoloc, fullUpdate);
        } catch(UnknownHostException e) {
            XLog.nope();
        } catch(Exception e) {
            XLog.nope();
            e.printStackTrace();
        }

        if(json!=null) {
            try {
                // Full updates fetch the v11 document and are stored with setAQI; minimal updates
                // fetch v10 and use setMinAQI.
                if(fullUpdate) {
                    XLog.nope();
                    settings.setAQI(json);
                } else {
                    XLog.nope();
                    settings.setMinAQI(json);
                }
                // The geolocation outcome is saved alongside the data, including a null one.
                settings.setGeoInfo(geoloc);
            } catch(Exception e) {
                XLog.nope();
                e.printStackTrace();
            }
        }
        XLog.nope();
        return json != null;
    }

    /**
     * Reads the stream line by line and appends "\n" after each line. For example, a body "a\r\nb"
     * becomes "a\nb\n". A read error returns the text read so far, and the stream is closed in
     * every case.
     */
    private String convertStreamToString(java.io.InputStream is) {
        BufferedReader reader = new BufferedReader( new InputStreamReader(is) );
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while( ( line = reader.readLine() ) != null ) {
                sb.append( line + "\n" );
            }
        }
        catch (IOException e) { e.printStackTrace(); }
        finally { try { is.close(); } catch (IOException e) { e.printStackTrace(); } }

        return sb.toString();
    }

    /**
     * Uses a 5-second connect timeout and a 9-second socket timeout, and returns the body without
     * checking the HTTP status code.
     */
    String loadHttpPost(final String url) throws ClientProtocolException, IOException
    {

        XLog.nope();

        int sotimeout = 9000;
        int cotimeout = 5000;
        HttpParams httpParameters = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(httpParameters, cotimeout);
        HttpConnectionParams.setSoTimeout(httpParameters, sotimeout);

        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        httpClient.getParams().setParameter("http.useragent", Conf.getUserAgent());
        HttpPost httpPost = new HttpPost(url);


        HttpResponse response = httpClient.execute(httpPost);

        HttpEntity entity = response.getEntity();
        InputStream s = entity.getContent();
        XLog.nope();
        return convertStreamToString(s);
    }

    /**
     * Same timeouts and user agent as the POST variant, applied to the client's own params after
     * construction. Non-200 bodies are returned as-is and left to the caller's JSON checks.
     */
    String loadHttpGet(final String url) throws ClientProtocolException, IOException
    {
        XLog.nope();

        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter("http.useragent", Conf.getUserAgent());
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 9000);

        HttpGet httpGet = new HttpGet(url);

        HttpResponse response = httpClient.execute(httpGet);
        HttpEntity entity = response.getEntity();
        InputStream s = entity.getContent();

        return convertStreamToString(s);
    }

    /**
     * Picks the city key in order: the stored key, then the CityList lookup by city ID, then the
     * literal "nokey". With a valid position it makes two requests: first the nearest-station
     * lookup, then that station's data. Returns null for an empty, unparsable or error response.
     */
    JSONObject getAqiInfo(final Context ctx, final AqiSettings settings, final TimeoutableLocationListener.GeoLocInfo geoloc, final boolean fullUpdate) throws JSONException, ClientProtocolException, IOException
    {
        String city = settings.getCityKey();

        XLog.nope();
        if((city == null) || (city.length()==0)) {
            city = CityList.getKey(this, settings.getCityID());
            XLog.nope();
        }
        if(city == null) {
            city = "nokey";
        }

        boolean useGeolocation = geoloc != null && geoloc.isValid();

        String url;
        if(useGeolocation) {
            url = "http://wind.waqi.info/mapq/nearest/?&geo=" + geoloc.getGeo();
            url += Util.getUrlExtraInfoWithDevId(ctx);
        }
        else {
            url = "http://mapidroid.aqicn.org/aqicn/json/android/" + city;
            // For example, city key "beijing" with fullUpdate true gives the path segment
            // beijing/v11.json, followed by the URL-encoded cityID and the device extras.
            url += fullUpdate ? "/v11.json" : "/v10.json";
            url += "?cityID=" + Util.urlEncode(settings.getCityID());
            url += Util.getUrlExtraInfoWithDevId(ctx);
        }

        XLog.nope();

        String result = "";

        result = loadHttpGet(url);

        if(useGeolocation) {
            // the nearest station's key is used to load its data
            try {
                // Expects an object whose "d" array holds stations, taking the first one's "key".
                // An empty array or a missing field throws, which is caught, so the method returns
                // null without a second request.
                JSONObject j = new JSONObject(result);
                JSONArray a = j.getJSONArray("d");
                JSONObject o = a.getJSONObject(0);
                city = o.getString("key");
            } catch (Exception e) {
                XLog.nope();
                return null;
            }

            url = "http://mapidroid.aqicn.org/aqicn/json/android/" + city;
            url += fullUpdate ? "/v11.json" : "/v10.json";
            url += "?cityID=" + Util.urlEncode(settings.getCityID());
            url += Util.getUrlExtraInfoWithDevId(ctx);
            XLog.nope();
            result = loadHttpGet(url);
        }

        JSONObject jObject = null;
        XLog.nope();

        // A trimmed "{}" body counts as no data.
        if (result.trim().compareTo("{}")==0) {
            XLog.nope();
            jObject = null;
        } else if (jObject == null) {
            try {
                // An unparsable body leaves jObject null, which is reported as a load failure.
                jObject = new JSONObject(result);
            }
            catch(Exception e) {
            }
            // A well-formed response carrying an "error" field is also treated as no data.
            if((jObject!=null) && jObject.has("error")) {
                jObject = null;
            }
        }

        return jObject;
    }

    /**
     * Posts, replaces or cancels this widget's notification from the AQI just stored in settings.
     * Any exception is logged, and no notification is posted.
     */
    void createNotification(final AqiSettings mSettings, final int widgetID)
    {
        try {
            if(!mSettings.useNotification()) {
                XLog.nope();
                return;
            }

            if(widgetID == MainActivity.widgetID) {
                // we do not create a notification for widget ID we are currently viewing, because it's useless in that case.
                XLog.nope();
                return;
            }


            XLog.nope();

            JSONObject o = mSettings.getAQI();

            // optString yields "" when "aqi" is absent. A missing or non-numeric value leaves vaqi
            // at 0.
            String saqi = o.optString("aqi");
            int vaqi = 0;
            try {
                vaqi = Integer.parseInt(saqi);
            }
            catch(Exception e) {}
            // Below the threshold, any earlier notification for this widget is removed. This
            // includes vaqi 0 whenever the threshold is positive.
            if(vaqi < mSettings.notificationThreshold()) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(widgetID);
                return;
            }

            int fgc = WidgetColors.fgColor(saqi), bgc = WidgetColors.bgColor(saqi);

            SpannableString contentText;
            SpannableString contentTitle;
            if(o.has("aqi")) {
                String txt = getString(WidgetColors.msgLight(saqi)) + " - " + i18n.getUpdateTimeShortString(o) + getString(R.string.point);
                contentText = new SpannableString(txt);
            } else {
                String txt = getString(R.string.msglight_aqi_na) + getString(R.string.point);
                contentText = new SpannableString(txt);
            }

            String txt = i18n.getCityAqiAbreviation(this, mSettings);
            txt += " - " + i18n.getUpdateTimeShortString(o);
            contentTitle = new SpannableString(txt);

            // The large icon is a 120×120 square filled with the AQI background colour, with the
            // AQI text drawn on top.
            int FONT_SIZE = 120;
            Integer fontSize = FONT_SIZE;

            Bitmap bitmap = Bitmap.createBitmap(FONT_SIZE, FONT_SIZE, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(bgc);

            RectF square = new RectF(0, 0, FONT_SIZE, FONT_SIZE);
            canvas.drawRect(square, paint); // background

            Rect bounds = new Rect();
            paint.setAntiAlias(true);

            // shrink the text until it is at most 100 pixels wide
            do {
                // The first pass already uses size 110. The size then drops by 10 while the text
                // is wider than 100 px, stopping at 20. For example, text measuring 130 px at 110
                // and 95 px at 100 ends at size 100.
                fontSize -=10;

                paint.setTextSize(fontSize);
                paint.getTextBounds(saqi, 0, saqi.length(), bounds);
            } while ((fontSize > 20) && (bounds.width() > 100));

            paint.setColor(fgc);
            // Subtracting bounds.left centres the glyphs horizontally. The baseline sits at half
            // the text height plus 60, so text 40 px tall has its baseline at y=80.
            canvas.drawText(saqi, (FONT_SIZE - bounds.width())/2 - bounds.left, bounds.height()/2 + 60, paint);

            int icon = R.drawable.icon;

            // Ranges: 1–49 green, 50–99 yellow, 100–149 orange, 150–199 red, 200–299 purple, 300
            // and above brown. A value of 0 keeps the app icon.
            if(vaqi > 0) {
                if(vaqi < 50)
                    icon = R.drawable.aqicn_green;
                else if(vaqi < 100)
                    icon = R.drawable.aqicn_yellow;
                else if(vaqi < 150)
                    icon = R.drawable.aqicn_orange;
                else if(vaqi < 200)
                    icon = R.drawable.aqicn_red;
                else if(vaqi < 300)
                    icon = R.drawable.aqicn_purple;
                else
                    icon = R.drawable.aqicn_brown;
            }

            NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                    .setSmallIcon(icon)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setLargeIcon(bitmap)
                ;

            Intent resultIntent = new Intent(this, ClickActivity.class);
            // Tapping opens ClickActivity with this widget's ID under "cityID".
            resultIntent.putExtra("cityID", widgetID);

            // Adds AppViewActivity's declared parent chain beneath ClickActivity, so Back
            // navigates into the app.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(AppViewActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            // Using widgetID as the request code keeps each widget's PendingIntent distinct.
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                widgetID,
                PendingIntent.FLAG_UPDATE_CURRENT
            );
            mBuilder.setContentIntent(resultPendingIntent);


            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            XLog.nope();
            try {
                // Clears the previous notification first; a failure here is ignored.
                mNotificationManager.cancel(widgetID);
            } catch (Exception e) {
                XLog.nope();
            }
            XLog.nope();

            // The notification ID is the widget ID, so each widget has at most one notification,
            // and the cancel calls above target it.
            mNotificationManager.notify(widgetID, mBuilder.build());
        }
        catch(Exception e) {
            XLog.nope();
            e.printStackTrace();
        }
    }

}

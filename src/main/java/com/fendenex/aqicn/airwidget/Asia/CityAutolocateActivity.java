/*
 * Finds the nearest cities and returns them to the caller as a JSON string in the "NearestCities"
 * result extra. When a location provider exists, a lookup without coordinates runs in the
 * background while the activity waits up to 10 seconds for a fix. The first fix starts a second
 * lookup with coordinates, and that answer is returned. Without a provider, only a foreground
 * lookup without coordinates runs. Network results reach onCityInfoLoaded on the UI thread through
 * AsyncTask, while the timeout fires on a Timer thread and hops back with runOnUiThread.
 */
package com.fendenex.aqicn.airwidget.Asia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.fendenex.aqicn.airwidget.common.Conf;
import com.fendenex.aqicn.airwidget.common.LocationHelper;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CityAutolocateActivity extends Activity implements LocationListener {
    public static final String TAG = "[CityAutolocateActivity] ";
    /**
     * The dialog currently on screen. showErrorUI replaces it, and the callbacks dismiss whichever
     * dialog it holds.
     */
    AlertDialog mDialog = null;
    /**
     * Raw response of the background lookup, kept so that cancelling the GPS wait can still return
     * a result.
     */
    String mBackgroundResolveInfo = null;
    private LocationManager mLocMgr = null;
    private String mLocProvider = null;
    /**
     * Location string of the first fix. Once it is set, the background result is no longer
     * broadcast and onResume stops re-registering for updates.
     */
    private String mUpdatedLocation = null;
    /**
     * Pending 10-second timeout. It is set to null once cancelled, so stopLocationUpdateAndTimer
     * can run more than once.
     */
    private Timer mTimeoutTimer = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // startGeoLoc must run first: it decides which flow this is and sets mLocMgr, which the
        // later cleanup calls rely on.
        if (startGeoLoc()) {
            loadCityInfo(tMode.eBkgIP);
            showWaitForGpsInfo();
        } else {
            showLoadHttpUI();
            loadCityInfo(tMode.eIP);
        }
    }

    private void showWaitForGpsInfo() {
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.autoloc_message_loading));
        mDialog.setCancelable(false);
        mDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling the GPS wait still counts as success if the background lookup
                        // has already produced a parsable answer.
                        if (mBackgroundResolveInfo != null) {
                            Intent intent = new Intent();
                            intent.putExtra("NearestCities", mBackgroundResolveInfo);
                            setResult(Activity.RESULT_OK, intent);
                        } else {
                            setResult(Activity.RESULT_CANCELED);
                        }
                        stopLocationUpdateAndTimer();
                        mDialog.dismiss();
                        finish();
                    }
                });
        mDialog.show();
    }

    private void loadCityInfoWithGeo(String geo) {
        // mDialog here is the progress dialog from showWaitForGpsInfo, because this path is only
        // reached after a fix in the GPS flow.
        mDialog.setMessage(getString(R.string.autoloc_message_loading));

        String url = "http://wind.aqi-data.example/mapq/nearest/?";
        // Asks for 50 cities near the location, passing the coordinates in the query string as
        // built by getLocString.
        asyncLoadData(url + "&n=50&geo=" + geo + Util.getDataUrlExtraInfo(this), tMode.eGeo);
    }

    private void loadCityInfo(tMode mode) {
        String url = "http://wind.aqi-data.example/mapq/nearest/?";
        asyncLoadData(url + "&n=50" + Util.getDataUrlExtraInfo(this), mode);
    }

    private void onGeolocError() {
        XLog.nope();
        runOnUiThread(new Runnable() {
            public void run() {
                // This block runs on the UI thread because the caller is the Timer thread. When a
                // dialog exists, the activity finishes without setting a result, so the caller
                // sees a cancel.
                Toast.makeText(CityAutolocateActivity.this, getString(R.string.geoloc_error_timeout), 2000).show();
                if (mDialog != null) {
                    mDialog.dismiss();
                    finish();
                }
            }
        });
    }

    private void onCityInfoLoaded(tMode mode, String result) {
        // "ERROR" comes from the background task. An empty body from a failed httpLoad fails the
        // JSON parse below instead and reaches the same error handling.
        if (result.compareTo("ERROR") == 0) {
            if (mode != tMode.eBkgIP) {
                showErrorUI();
            }
        } else {
            JSONArray json = null;
            try {
                // A usable answer is a JSON object with a "d" array. The original text, not the
                // parsed array, is what gets passed on.
                json = (new JSONObject(result)).getJSONArray("d");
            } catch (Exception e) {
                XLog.nope();
            }
            if (json == null) {
                // A background parse failure stays silent, as the GPS path can still succeed.
                if (mode != tMode.eBkgIP)
                    showErrorUI();
            } else {
                if (mode == tMode.eBkgIP) {
                    // Kept even after a fix, so that cancel still has something to return while
                    // the lookup with coordinates runs.
                    mBackgroundResolveInfo = result;
                    if (mUpdatedLocation == null) {
                        // Before any fix, listeners of this action get the coarse result early,
                        // flagged as informative.
                        Intent i = new Intent();
                        i.setAction("com.fendenex.aqicn.airwidget.intent.action.CITYSEARCHRESULT");
                        i.putExtra("informative", true);
                        i.putExtra("result", result);
                        sendBroadcast(i);
                    }
                } else {
                    // Foreground lookups and lookups with coordinates both end the activity here
                    // with the result.
                    Toast.makeText(this, getString(R.string.autoloc_toast_loaded), 2000).show();
                    Intent intent = new Intent();
                    intent.putExtra("NearestCities", result);
                    setResult(Activity.RESULT_OK, intent);
                    mDialog.dismiss();
                    finish();
                }
            }
        }
    }

    void showErrorUI() {
        if (mDialog != null) {
            mDialog.dismiss();
        }

        // A finishing activity gets no new dialog and simply finishes.
        if (!isFinishing()) {
            AlertDialog.Builder customDialog = new AlertDialog.Builder(this);
            customDialog.setTitle(getString(R.string.autoloc_title_error));
            customDialog.setMessage(R.string.autoloc_message_error)
                    .setPositiveButton("exit", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
            mDialog = customDialog.create();
            mDialog.show();
        } else {
            finish();
        }
    }

    /**
     * Progress dialog for the flow without a provider. Its cancel button always returns a
     * cancelled result.
     */
    void showLoadHttpUI() {
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.autoloc_message_loading));
        mDialog.setCancelable(false);
        mDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                });

        mDialog.show();
    }

    /**
     * eIP is the foreground lookup without coordinates and eBkgIP is the same lookup run quietly
     * during the GPS wait. eGeo is the lookup with coordinates. The mode decides whether errors
     * are shown and whether a result ends the activity.
     */
    enum tMode {
        eIP, eBkgIP, eGeo
    }

    /**
     * Posts to the URL and returns the body decoded as UTF-8, or an empty string on any exception.
     * The multipart body carries the version code (0 if the package lookup fails) as "v" and
     * geoloc as "g". Callers in this class pass an empty geoloc, so the location travels in the
     * URL instead.
     */
    public String httpLoad(String url, String geoloc) {
        XLog.nope();
        HttpClient httpclient = new DefaultHttpClient();

        httpclient.getParams().setParameter(
                CoreProtocolPNames.USER_AGENT,
                Conf.getUserAgent());

        HttpPost httppost = new HttpPost(url);

        try {
            int version = 0;
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }

            if (geoloc != "") {
                MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                ContentBody cb = new StringBody("" + version);
                reqEntity.addPart("v", cb);

                ContentBody cb2 = new StringBody(geoloc);
                reqEntity.addPart("g", cb2);

                httppost.setEntity(reqEntity);
            }

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            XLog.nope();
        }
        return "";
    }

    private void asyncLoadData(String url, tMode mode) {
        // Local task class that captures url. The mode is stored per task, so each response goes
        // to the flow that asked for it.
        class LongOperation extends AsyncTask<String, Void, String> {
            tMode mMode;

            public LongOperation(tMode m) {
                mMode = m;
            }

            /**
             * Runs off the UI thread. "ERROR" is substituted only if httpLoad itself throws.
             */
            protected String doInBackground(String... arg) {
                XLog.nope();
                String s = null;
                try {
                    s = httpLoad(url, "");
                    XLog.nope();
                }
                catch (Exception e) {
                    XLog.nope();
                    s = "ERROR";
                }
                return s;
            }

            protected void onPostExecute(String arg) {
                // Runs on the UI thread, so the result handler can touch dialogs and finish
                // directly.
                onCityInfoLoaded(mMode, arg);
            }
        }

        LongOperation operation = new LongOperation(mode);
        operation.execute("");
    }

    private boolean startGeoLoc() {
        XLog.nope();
        try {
            mLocMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            mLocProvider = LocationHelper.getProvider(this, mLocMgr);
            if (mLocProvider != null) {
                mTimeoutTimer = new Timer();
                // Timeout: if no fix arrives within 10000 ms, updates and the timer are stopped
                // and the error path runs.
                mTimeoutTimer.schedule(new TimerTask() {
                    public void run() {
                        XLog.nope();
                        mLocMgr.removeUpdates(CityAutolocateActivity.this);
                        stopLocationUpdateAndTimer();
                        onGeolocError();
                    }
                }, 10000);

                // Uses a minimum time of 1 ms and a minimum distance of 10000 m. Only the first
                // fix matters, because onLocationChanged stops updates right away.
                mLocMgr.requestLocationUpdates(mLocProvider, 1, 10000, this);
                XLog.nope();
                return true;
            } else {
                XLog.nope();
            }
        } catch (Exception e) {
            XLog.nope();
            e.printStackTrace();
        }
        // Returns false when no provider exists or setup throws, which sends onCreate to the
        // lookup without coordinates.
        return false;
    }

    private void stopLocationUpdateAndTimer() {
        XLog.nope();
        // Requires mLocMgr, which startGeoLoc sets. Cancel, purge and null make a repeat call
        // harmless.
        mLocMgr.removeUpdates(this);
        if (mTimeoutTimer != null) {
            mTimeoutTimer.cancel();
            mTimeoutTimer.purge();
            mTimeoutTimer = null;
        }
    }

    protected void onResume() {
        super.onResume();
        XLog.nope();
        // Until the first fix, listens on NETWORK_PROVIDER (1 s, 100 m) whichever provider startGeoLoc chose.
        if (mLocProvider != null && mUpdatedLocation == null) {
            XLog.nope();
            mLocMgr.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    1000, // 1 second
                    100,    // 100 meters.
                    this);
        }
    }

    protected void onPause() {
        super.onPause();
        XLog.nope();
        // Updates stop whenever the activity is hidden. onResume re-registers only if no fix has
        // arrived.
        if (mLocProvider != null)
            mLocMgr.removeUpdates(this);
    }

    /**
     * Builds the geo parameter. For example, latitude 39.9, longitude 116.4 and accuracy 20.0 give
     * "1/39.9/116.4/20.0/".
     */
    public static String getLocString(Location loc) {
        double lat = loc.getLatitude();
        double lon = loc.getLongitude();
        float acc = loc.getAccuracy();
        return "1/" + lat + "/" + lon + "/" + acc + "/";
    }

    public void onLocationChanged(Location loc) {
        mUpdatedLocation = getLocString(loc);
        XLog.nope();
        // Stopping updates and the timeout before the lookup keeps later fixes from starting more
        // lookups.
        stopLocationUpdateAndTimer();


        loadCityInfoWithGeo(mUpdatedLocation);
    }

    public void onProviderDisabled(String provider) {
        XLog.nope();
    }

    public void onProviderEnabled(String provider) {
        XLog.nope();
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        XLog.nope();
    }
}

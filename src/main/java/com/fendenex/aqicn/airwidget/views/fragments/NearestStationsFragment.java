/*
 * Shows the monitoring stations nearest to the widget's location and lets the user pick one as the
 * widget's city. Setup fills the list at once from the "nearest" array in the model's stored AQI
 * data. It also starts a background HTTP request built from that array's first coordinates, whose
 * "d" array is later merged into the same list, skipping keys already present. mStations is shared
 * by both loads and by the click handler. A click saves the chosen city, reloads settings and asks
 * the model to reload AQI data and return to the first page.
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fendenex.aqicn.airwidget.Asia.CitySelectionAdapter;
import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.common.Conf;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.model.CityRecord;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NearestStationsFragment extends RefreshableFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "[NearestStationsFragment] ";

    private boolean mSettingsUpdated = false;
    private AppModel model = null;
    @Override
    public AppModel getModel() { return model; }

    /**
     * The widgetID argument is read back in onCreate to build the AppModel, so instances should
     * come from here; "position" is not put in the bundle, so getInt returns 0 for it.
     */
    public static final NearestStationsFragment newInstance(int widgetID) {
        NearestStationsFragment f = new NearestStationsFragment();
        Bundle bdl = new Bundle(1);
        bdl.putInt("widgetID", widgetID);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = new AppModel(getActivity(), this.getArguments().getInt("widgetID") );
        setPosition(this.getArguments().getInt("position"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nearest_stations, container, false);
        // mView must be set before setupView, because initListAdapater looks up the ListView
        // through it.
        mView=rootView;
        setupView();
        return rootView;
    }

    @Override
    public void onRefreshFragment(boolean onStart) {
        XLog.nope();
        // Settings are reloaded first so the list and coordinates come from the latest saved AQI
        // data.
        model.reloadSettings();
        setupView();
    }

    private View mView = null;
    private ArrayList<CityRecord> mStations;

    private void setupView() {
        if( model != null) {
            // A fresh list each setup means duplicate checks only span this cycle: the local
            // entries plus the later network result.
            mStations = new ArrayList<CityRecord>();

            try {
                // append nearest
                XLog.nope();
                // Uses the "g" array of the first nearest entry, e.g. ["31.2","121.5"] gives
                // "&geo=1/31.2/121.5"; any missing key skips the request, but the local load below
                // still runs in its own try.
                JSONArray geo = model.settings().getAQI().getJSONArray("nearest").getJSONObject(0).getJSONArray("g");
                String url = "https://wind.waqi.info/mapq/nearest/?&n=50&view=nearest";
                url += "&geo=1/" + geo.getString(0) + "/" + geo.getString(1);
                url += Util.getDataUrlExtraInfo(model.activity());
                // The response arrives later on the UI thread through onStationsLoaded, after the
                // local entries below are already listed.
                asyncLoadData(url);
            } catch (Exception e)
            {
                XLog.nope();
            }

            try {
                loadStations( model.settings().getAQI().getJSONArray("nearest") );
            } catch (Exception e)
            {
                XLog.nope();
            }
        }
    }

    /**
     * An exception on any entry ends the loop and skips the adapter refresh, leaving earlier
     * appended entries in mStations.
     */
    private void loadStations(JSONArray jsonStations) {
        try {
            CityRecord cp;

            for(int i = 0; i < jsonStations.length(); ++i)  {
                JSONObject obj = jsonStations.getJSONObject(i);
                boolean found = false;
                // skip those already in the list
                for(String k : new String[]{"key"}) { // this list key can be changed here!
                    String key = obj.getString(k);
                    for(CityRecord s : mStations)
                        if( s.key().compareTo( key ) == 0 ) {
                            XLog.nope();
                            found = true;
                            break;
                        }
                    if( found ) break;
                }
                if(!found) {
                    String en = obj.getString("nlo");
                    String cn = obj.getString("nna");
                    String pol = obj.getString("pol");
                    // nlo, nna and pol become the record's names and pollutant; the v and t
                    // strings go to setAQI.
                    cp = CityRecord.createStation(obj, en, cn, pol);
                    cp.setAQI(obj.getString("v"), obj.getString("t") );
                    mStations.add(cp);

                    XLog.nope();
                }
            }
            initListAdapater( mStations );

        } catch (Exception e)
        {
            XLog.nope();
        }
    }

    /**
     * Called from the async task's onPostExecute with the response's "d" array.
     */
    public void onStationsLoaded(JSONArray jsonStations) {
        loadStations(jsonStations);
    }


    private void initListAdapater(ArrayList<CityRecord> list) {
        // A new adapter is built on each load over the same mStations object, so the list shows
        // every merged entry.
        CitySelectionAdapter adapter = new CitySelectionAdapter( model.activity(), android.R.layout.simple_list_item_2, list, true );
        adapter.setDefaultLayout(R.layout.list_cityitem);
        ListView l = (ListView) mView.findViewById(R.id.citylist);
        l.setOnItemClickListener(this);
        l.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            XLog.nope();
            // The row id is used as an index into mStations, so the adapter's ids must match
            // positions in that list.
            CityRecord station = mStations.get((int) id);
            JSONObject obj = station.json();
            AqiSettings.setCity(getActivity(), model.id(), obj.getString("u"), obj.getString("nlo"), obj.getString("nna"));
            // The key is saved in its own try, so a failure there still lets the city change go
            // ahead.
            try {
                if (obj.has("key"))
                    AqiSettings.setCityKey(getActivity(), model.id(), obj.getString("key"));
            } catch (Exception e) { XLog.nope(); }
            XLog.nope();
            // Settings are reloaded before the AQI reload so it uses the newly saved city.
            model.reloadSettings();
            XLog.nope();
            model.reloadAqiForegroundAndGotoFirstPage();
        } catch (Exception e) { XLog.nope(); }
    }

    @Override
    public String getFragmentName() {
        return "NearestStations";
    }

    /**
     * Sends a POST with the configured user agent and returns the body decoded as UTF-8, or an
     * empty string on any failure.
     */
    public String httpLoad(String url) {
        XLog.nope();

        HttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, Conf.getUserAgent());

        HttpPost httppost = new HttpPost(url);

        String res = "";

        try {
            HttpResponse response = httpclient.execute(httppost);
            res = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            XLog.nope();
        }
        return res;
    }


    private void asyncLoadData(final String url) {
        class LongOperation extends AsyncTask<String, Void, String > {

            @Override
            protected String doInBackground(String... params) {
                String res = "";
                try {
                    res = httpLoad(url);
                    XLog.nope();
                } catch (Exception e) {
                    XLog.nope();
                    // Both "ERROR" and an empty body fail JSON parsing in onPostExecute and are
                    // only logged, leaving the list unchanged.
                    res = "ERROR";
                }
                return res;
            }
            @Override
            protected void onPostExecute(String aqi) {
                try {
                    // try parsing json
                    JSONArray stations = new JSONObject(aqi).getJSONArray("d");
                    onStationsLoaded(stations);

                } catch (Exception e ) {
                    XLog.nope();
                }
            }
        }
        LongOperation la = new LongOperation();
        // The argument is ignored; the task uses the url captured from asyncLoadData.
        la.execute(""); // load content
    }

}

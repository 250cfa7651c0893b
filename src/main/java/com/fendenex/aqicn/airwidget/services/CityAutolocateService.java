/*
 * Finds the city nearest the device. A location lookup runs first. Its result, or none, goes into
 * a query URL. The query is sent as an HTTP POST on a background AsyncTask. The reply is broadcast
 * to this app under AUTOLOC_UPDATE, but only if it parses as JSON holding a "d" array. Control
 * runs onStart → loadCityInfoWithGeo → asyncLoadData → httpLoad on a worker thread →
 * onCityInfoLoaded on the main thread. No state is kept between starts, so each start makes one
 * independent lookup.
 */
package com.fendenex.aqicn.airwidget.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;

import com.fendenex.aqicn.airwidget.common.Conf;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service responsible for auto-locating the user city.
 * 
 * The caller will be notified through the CITY_AUTOLOCATION_UPDATE.
 *
 */
public class CityAutolocateService extends Service {		
    
	/**
	 * The tag prepended to log entries.
	 */
	public static final String TAG = "[CityAutolocateService] ";
	/**
	 * The intent being broadcasted when the autolocation result has been loaded.
	 */
	public static final String AUTOLOC_UPDATE = "com.fendenex.aqicn.airwidget.intent.action.CITY_AUTOLOCATION_UPDATE";
	
	@Override
	public void onStart(Intent intent, int startid) {
	    // Start a geolocation operation in the background
	    XLog.nope();
	    
	    TimeoutableLocationListener geo = new TimeoutableLocationListener();
        // When startGeoLoc returns false, the lookup could not begin, so the query is sent at once
        // without a position. Otherwise the callback sends it later.
        if(geo.startGeoLoc(this, 
		        new TimeoutableLocationListener.LocationTimeoutListener() {
                    @Override
                    public void onGeolocDone(TimeoutableLocationListener.GeoLocInfo geo_result) {
                        // geo_result may be null; loadCityInfoWithGeo then leaves out the geo
                        // parameter.
                        loadCityInfoWithGeo(geo_result);
                    }
                })) {
            XLog.nope();
        } else {
            loadCityInfoWithGeo(null);
        }
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void loadCityInfoWithGeo(TimeoutableLocationListener.GeoLocInfo geo) {
        String qgeo = "";
        // Only a non-null position adds the geo parameter. Otherwise the endpoint is followed
        // directly by the extra URL info, and the request carries no position.
        if(geo != null && geo.getGeo() != null) {
            qgeo += "&geo=" + geo.getGeo();
        }
	    
		String url = "http://wind.waqi.info/mapq/nearest/?" 
		             + qgeo + Util.getDataUrlExtraInfo(this);
		
		asyncLoadData(url); // The result will be broadcasted.
	}
	
	/**
	 * Called from onPostExecute on the main thread. An empty reply, which is what httpLoad returns
	 * on failure, passes the ERROR check but fails JSON parsing, so nothing is broadcast. The
	 * broadcast carries the raw reply text, not the parsed array.
	 */
	private void onCityInfoLoaded(String result) {
		// Check for errors in the query result
	    if(result.compareTo("ERROR") == 0) {
			return;
		}
	    
	    JSONArray jA_data = null;
		try {
			JSONObject json = new JSONObject(result);
			jA_data = json.getJSONArray("d");
		} catch(Exception e) {
			XLog.nope();
		}
		
		// Broadcast
		if(jA_data != null) {
			Intent in = new Intent();
			in.setAction(AUTOLOC_UPDATE);
			// Setting the package limits delivery of the broadcast to receivers in this app.
			in.setPackage(getPackageName());
			in.putExtra("result", result);
			sendBroadcast(in);
		}
	}

	/**
	 * Blocks on network I/O, so it runs on the AsyncTask worker. Every exception is caught and the
	 * empty string is returned, so the caller cannot tell a failure from an empty body.
	 */
	public String httpLoad(String url, String contentGpsInfo) 
	{
		XLog.nope();
		
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter("http.useragent", Conf.getUserAgent()); 

		// Prepare a request object
		HttpPost httppost = new HttpPost(url); 
		
		String result = "";
		
		// Execute the request
		HttpResponse response;
		try {
			int v = 0;
			try {
				v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch(PackageManager.NameNotFoundException e) {}

			if(contentGpsInfo != "") {
				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				reqEntity.addPart("v", new StringBody(""+v));
				ContentBody contentGps = new StringBody(contentGpsInfo);
				reqEntity.addPart("g", contentGps);
				httppost.setEntity(reqEntity);
			}
				
			response = httpclient.execute(httppost);
			
			result = EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) 
		{
		    XLog.nope();
		}
		return result;
	}
	
	private void asyncLoadData(final String url) {
		// The local task class captures url from the enclosing call and ignores the execute
		// argument. doInBackground does the network call, and onPostExecute hands the text to
		// onCityInfoLoaded.
		class LongOperation extends AsyncTask<String, Void, String> {
			@Override
			protected String doInBackground(String... params) 
			{
				String result;
				try {
				    result = httpLoad(url, "");
				    XLog.nope();
				} catch (Exception e) {
					result = "ERROR";
					XLog.nope();
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(String result) 
			{
			    onCityInfoLoaded(result);
			}
		}
		
		new LongOperation().execute("");
	}
	
	
}

/*
 * Runs city-name searches against an online endpoint and debounces rapid calls. Each start builds
 * a query URL from the "search" extra and schedules it on a Timer, replacing any pending one. Only
 * the reply to the newest request is broadcast under CITYSEARCHRESULT. mRequestIdx numbers
 * requests and mRequestTimer holds the pending schedule; onStart, the timer task and the AsyncTask
 * callback all share them. Control runs onStart → sendDelayedRequest → timer → asyncLoadData →
 * httpLoad on a worker → onRequestResult → broadcast.
 */
package com.fendenex.aqicn.airwidget.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.fendenex.aqicn.airwidget.common.Conf;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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
import org.apache.http.util.EntityUtils;

/**
 * Service responsible for searching cities online.
 * 
 * Broadcasts back search result through CITYSEARCHRESULT.
 * 
 *
 */
public class CityOnlineSearchService extends Service {		
    
	public static final String CITYSEARCHRESULT = "com.fendenex.aqicn.airwidget.intent.action.CITYSEARCHRESULT";
	
	/**
	 * Sequence number of the latest search. A reply carrying any other number is dropped in
	 * onRequestResult.
	 */
	private int mRequestIdx = 0;
	/**
	 * Timer for the pending search; it is cancelled and replaced on every new search.
	 */
	private Timer mRequestTimer = null;
	
	/**
	 * A city search request will be made with the intent.extras["search"] field.
	 */
	@Override
	public void onStart(Intent i, int startid) {
		// A null intent carries no search, so it is ignored.
		if(i == null) {
			return;
		}
		Bundle extras = i.getExtras();
		if(extras != null) {
		    String search = extras.getString("search");
		    
		    XLog.nope();
		    String url = "http://mapidroid.aqicn.org/services/citysearch/?android";
		    try {
                // Encoding keeps spaces or '&' in the query from breaking the query string.
                url += "&city=" + URLEncoder.encode(search, "utf-8");
                url += Util.getDataUrlExtraInfo(this);
            } catch (UnsupportedEncodingException e) {
                // Fallback appends the raw text and skips the extra URL info.
                url += "&city=" + search;
            }
		    
			// The query length picks the debounce delay.
			sendDelayedRequest(url, search.length());
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	// This will schedule an AsyncLoad 1-2s later, waiting all 'rapid' calls to appear.
	private void sendDelayedRequest(String url, int length) {
	    // The number is taken before cancelling. A task that has already fired therefore ends up
	    // with a stale number, and its reply is filtered out later.
	    final int idx = ++mRequestIdx;
	    final String furl = url;
        
	    // Cancelling drops a task that has not run yet. A request already in flight keeps going
	    // and is caught by the idx check instead.
	    if(mRequestTimer != null) 
        	mRequestTimer.cancel();
        
        mRequestTimer = new Timer();	    
	    TimerTask task = new TimerTask() {
            @Override
            public void run() {
                asyncLoadData(furl, idx);
            }
        };
        
        // Adjust the delay depending on the search query length.
        int delayms = length < 3 ? 2000 : 1000;
        // Example: typing "ab" and then "abc" within a second. The first gets idx 1 and 2000 ms.
        // The second cancels it, takes idx 2, and fires after 1000 ms, so only one request is
        // sent.
        mRequestTimer.schedule(task, delayms);
	}
	
	/**
	 * No parsing happens here, so empty or ERROR replies for the current request are broadcast as
	 * they are.
	 */
	private void onRequestResult(String result, int idx) {
	    if(idx == mRequestIdx) { // Broadcast ONLY results of the current request.
	        broadcatResult(result);
	    }
	}
	
	/**
	 * Sends the raw reply as extra "result". setPackage keeps delivery within this app.
	 */
	private void broadcatResult(String result) {
        // Broadcast
        Intent in = new Intent();
        in.setAction(CITYSEARCHRESULT);
        in.setPackage(getPackageName());
        in.putExtra("result", result);
        sendBroadcast(in);
	}
	
	/**
	 * Blocking network call run on the AsyncTask worker. Every exception is swallowed and "" is
	 * returned, which a receiver must handle.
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
	
	/**
	 * reqIdx travels with the task so that its reply can be matched against mRequestIdx when it
	 * completes.
	 */
	private void asyncLoadData(final String url, final int reqIdx) {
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
			    onRequestResult(result, reqIdx);
			}
		}
		new LongOperation().execute("");
	}

}

/*
 * Shares a text, or an image downloaded from a url extra along with the text, through the system
 * chooser, then closes. Without a url shareText runs at once; with one, a progress dialog shows
 * while an AsyncTask downloads the bitmap, and shareBitmap saves it as a PNG in the public
 * Pictures directory and shares its file uri. mShareDone lets only the first of the download and
 * the cancel button start a chooser.
 */
package com.fendenex.aqicn.airwidget.Asia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;

import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.XLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class CityShareActivity extends Activity
{
	AlertDialog mDialog = null;
	String		mShareText = null;
	/**
	 * Set once a chooser has been started; both share methods check it so a late download after
	 * cancel shares nothing more.
	 */
	boolean		mShareDone = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		mDialog = null;
		super.onCreate(savedInstanceState);
	
		String url = null;
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) 
		{
			if(extras.containsKey("url"))
				url = extras.getString("url");
			
			if(extras.containsKey("txt"))
				mShareText = extras.getString("txt");
			
		}
		
		if( url == null )
		{
			XLog.nope();
			shareText();
		}
		else
		{
			showLoading();
			// The extra info from Util is added as the query string after '?'.
			url += "?" + Util.getDataUrlExtraInfo(this);	
			asyncLoadBitmap(url);
		}
	}
	
	public void showLoading()
	{
		mDialog = new ProgressDialog(this);
		
		mDialog.setMessage(getString(R.string.wait_while_loading_sharing) );
		// Back cannot close the dialog; only its cancel button, which falls back to sharing the
		// text alone.
		mDialog.setCancelable(false);
		
		mDialog.setButton(
			DialogInterface.BUTTON_NEGATIVE,
			getString(android.R.string.cancel),
			new DialogInterface.OnClickListener() 
			{				 
				@Override
				public void onClick(DialogInterface arg0, int arg1) 
				{
					shareText();
				}
			}
		           );
		
		mDialog.show();
	}	
	
	/**
	 * Dismisses any dialog before finishing so it is not left attached to a finished activity.
	 */
	private void stopSharing()
	{
		if( mDialog != null )
		{
			mDialog.dismiss();
			mDialog = null;
		}
		finish();
	}
	
	private void shareText()
	{
		try            
		{
			if(!mShareDone)
			{
				String shareBody = mShareText + " - http://airquality.example/";
			    Intent sharingIntent = new Intent();
			    sharingIntent.setAction(Intent.ACTION_SEND);
			    sharingIntent.setType("text/plain");
			    // The subject is the bare text and the body the same text with a fixed site
			    // address appended.
			    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mShareText);
			    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_using)));   
			    mShareDone = true;
			    stopSharing();
			}
		}
		catch(Exception e)
		{
			XLog.nope();
		}
	}
	
	
	private void shareBitmap(Bitmap bitmap)
	{
		try
		{
		   XLog.nope();
		   
			if(mShareDone)
				return;
		   
		   File cachePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		   File imageFile = new File(cachePath,"airquality.example.share.png");
		   FileOutputStream fileOutPutStream = new FileOutputStream(imageFile);
		   
		   // PNG is lossless, so the quality value 80 has no effect.
		   bitmap.compress(Bitmap.CompressFormat.PNG, 80, fileOutPutStream);
		   fileOutPutStream.flush();
		   fileOutPutStream.close();
		   
		   Uri imageUri = Uri.parse("file://"+imageFile.getAbsolutePath());
		   XLog.nope();
		    
		   Intent shareIntent = new Intent();
		   shareIntent.setAction(Intent.ACTION_SEND);
		   shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
		   shareIntent.setType("image/png");
		    
		   if(mShareText != null)
	         	shareIntent.putExtra(Intent.EXTRA_TEXT, mShareText);
		   else		
		      	shareIntent.putExtra(Intent.EXTRA_TEXT, "http://airquality.example/");
		    
		   shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		   shareIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		   shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		   shareIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		   startActivity(Intent.createChooser(shareIntent, "Share"));		
		   mShareDone = true;
		   
		   stopSharing();
		   
		}
		catch(Exception ex)
	    {
			// Any failure here, including a null bitmap from a failed download, falls back to
			// sharing the text.
			XLog.nope();
			shareText();
	    }
		XLog.nope();
	}
	
	
	private void asyncLoadBitmap(String url)
	{
		class LongOperation extends AsyncTask<String, Void, Bitmap> 
		{
			@Override
			protected Bitmap doInBackground(String... params) 
			{
				Bitmap res = null;
				try
				{
					// Uses the url captured from the enclosing method; the execute argument is
					// ignored.
					res = getRemoteImage(url);
				}
				catch(Exception e)
				{
					
				}
				return res;
			}

			@Override
			protected void onPostExecute(Bitmap result)
			{
				// onPostExecute runs on the UI thread, so shareBitmap may start activities and
				// touch the dialog.
				shareBitmap(result);
			}

		}
		new LongOperation().execute("");
	}
	
	
	public Bitmap getRemoteImage(String url)
	{
		Bitmap bm = null;
		try 
		{
			XLog.nope();
			
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
		} 
		catch (Exception e) 
		{
			XLog.nope();
		}
		// Null on any connection error or when the stream cannot be decoded as an image.
		return bm;
	} 
}

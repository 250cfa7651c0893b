package com.fendenex.aqicn.airwidget.views.subviews;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.graphics.AirQualityGraph;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.views.wgtviews.PollutantGraphView;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Subview that handle display of the graph views
 *
 */
public class GraphView {

	AppModel model;
	private DisplayMetrics metrics;
	private View view;

	/**
	 * Public constructor
	 * @param model 	  The model handle
	 * @param view 		  The view handle
	 * @param metrics 	  The display metrics
	 */
	public GraphView(AppModel model, View view, DisplayMetrics metrics) {
		this.model = model;
		this.view = view;
		this.metrics = metrics;
	}

	/**
	 * Initialize the graph view
	 */
	public void init() {

		// Fetch the list of pollutants involved
		final String pols[] 				= {"PM2.5", "PM10", "O3", "no2", "so2", "co", "t", "w",  "h"};
		// pols, polNames, polViewIDs and polGraphViewTiles are parallel by index. Adding a
		// pollutant needs an entry in all four.
		final int polNames[] 				= {R.string.pm25_aqi, R.string.pm10_aqi, R.string.ozone_aqi, R.string.no2_aqi, R.string.so2_aqi, R.string.co_aqi, R.string.temp, R.string.wind, R.string.humidity};
		final int polViewIDs[] 				= {R.id.polGraphView1, R.id.polGraphView2, R.id.polGraphView3, R.id.polGraphView4, R.id.polGraphView5, R.id.polGraphView6, R.id.polGraphView7, R.id.polGraphView8, R.id.polGraphView9};
		final int polGraphViewTiles[] 		= {R.id.polGraphName1, R.id.polGraphName2, R.id.polGraphName3, R.id.polGraphName4, R.id.polGraphName5, R.id.polGraphName6, R.id.polGraphName7, R.id.polGraphName8, R.id.polGraphName9};

		// Font size scaled to the screen density
		float scale = metrics.density;
		// 9 dp rounded to pixels. For example, density 2.0 gives 18.
		int fontSize = (int)((9 * scale) + 0.5f);

		// Create each of the GraphViews populated with graph information
		for (int n = 0; n < pols.length; n++) {			

			PollutantGraphView g = (PollutantGraphView)this.view.findViewById(polViewIDs[n]);
			GraphModel graph = GraphModel.get(model.settings().getAQI(), pols[n]);

			TextView t = (TextView)this.view.findViewById(polGraphViewTiles[n]);

			// A pollutant without history hides both its graph and its title.
			if (graph != null) {
				g.setVisibility(View.VISIBLE);
				t.setVisibility(View.VISIBLE);
				
				g.setGraphInfo(graph);
				g.setFontSize(fontSize);
				
				t.setText(model.activity().getString(polNames[n]));

			} else {
				g.setVisibility(View.GONE);
				t.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Initialize the graph view
	 * @deprecated This methof uses the old static Graphics of AQI graphs
	 */
	public void oldinit() {

		try {
			ImageView aqiGraphView = (ImageView)this.view.findViewById(R.id.graphicsAQI);
			if (aqiGraphView != null) {

				ImageView metGraphView = (ImageView)this.view.findViewById(R.id.graphicsMET);
				if (metGraphView != null) {
					float scale = this.metrics.density;

					// 88 dp per graph. The placeholders are 1 px wide and 5 and 3 graph heights
					// tall.
					int h = (int)((88 * scale) + 0.5f);

					Bitmap bmp = Bitmap.createBitmap(1, h*5, Bitmap.Config.ARGB_8888);
					aqiGraphView.setImageBitmap(bmp);

					Bitmap metsBMP = Bitmap.createBitmap(1, h*3, Bitmap.Config.ARGB_8888);
					metGraphView.setImageBitmap(metsBMP);
				}
			}

		} catch (OutOfMemoryError e) {
			XLog.nope();
		} catch (Exception e) {
			XLog.nope();
			e.printStackTrace();
		}

	}

	/**
	 * Render the different graphs from the given AQI Object
	 */
	public void render() {
		try {
			final ImageView aqiGraphView = (ImageView)this.view.findViewById(R.id.graphicsAQI);

			if (aqiGraphView != null) {
				final ImageView metGraphView = (ImageView)this.view.findViewById(R.id.graphicsMET);
				if (metGraphView != null) {

					final JSONObject aqi = this.model.settings().getAQI();
					// With no AQI data, 1x1 bitmaps replace any graphs drawn earlier.
					if (aqi == null) {
						aqiGraphView.setImageBitmap(Bitmap.createBitmap(1, 
								1, 
								Bitmap.Config.ARGB_8888));

						metGraphView.setImageBitmap(Bitmap.createBitmap(1, 
								1, 
								Bitmap.Config.ARGB_8888));

					} else {
						// Each graph is the screen width minus 25 px.
						final int w = this.metrics.widthPixels - 25;

						// Font size
						float scale = metrics.density;
						final int fontSize = (int)((10 * scale) + 0.5f);
						final int h = (int)((88 * scale) + 0.5f);

						// Renders the MET graphs once the AQI graphs are done
						class GraphRenderingOperation2 extends AsyncTask<GraphView, Void, Bitmap> {
							protected Bitmap doInBackground(GraphView... m) {
								return genPollutantsGraph(model, aqi, w, h, fontSize, false);
							}

							/**
							 * onPostExecute runs on the UI thread, where the ImageView may be
							 * updated.
							 */
							protected void onPostExecute(Bitmap bmp) {
								metGraphView.setImageBitmap(bmp);
								metGraphView.invalidate();
							}
						}

						class GraphRenderingOperation1 extends AsyncTask<GraphView, Void, Bitmap> {
							protected Bitmap doInBackground(GraphView... m) {
								return genPollutantsGraph(model, aqi, w, h, fontSize, true);
							}

							protected void onPostExecute(Bitmap bmp) {
								aqiGraphView.setImageBitmap(bmp);
								aqiGraphView.invalidate();
								XLog.nope();

								new GraphRenderingOperation2().execute();
							}
						}

						new GraphRenderingOperation1().execute();
					}
				}
			}
		} catch (OutOfMemoryError e) {
			XLog.nope();
		} catch (Exception e) {
			XLog.nope();
			XLog.nope();
			XLog.nope();
			XLog.nope();
			XLog.nope();
			e.printStackTrace();
		}
	}

	/**
	 * Generate the different graphs
	 * @param model 	  The app mobel
	 * @param aqi 		  The AQI JSON Object
	 * @param w 		  The width of 1 graph
	 * @param h 		  The height of 1 graph
	 * @param fontSize 	  The current font size (a.k.a scale factor)
	 * @param showAQI 	  Flag to define if only the AQI or MET graphs should be displayed
	 * @return The joined bitmap of all the different graph elements
	 */
	final Bitmap genPollutantsGraph(AppModel model, JSONObject aqi, int w, int h, int fontSize, boolean showAQI) {

		Bitmap bmp = null;

		try {
			// The vertical gap between stacked graphs is 10% of one graph height.
			final int vpad = h / 10;

			final String pols[] 			= {"PM2.5", "PM10", "O3", "no2", "so2", "co",   "t",  "w", 	   "h"};
			final int polNames[] 			= {R.string.pm25_aqi, R.string.pm10_aqi, R.string.ozone_aqi, R.string.no2_aqi, R.string.so2_aqi, R.string.co_aqi, R.string.temp, R.string.wind, R.string.humidity};
			// Parallel to pols. true selects the AQI image and false the MET image.
			final boolean isAQI[] 			= {true,  	true,  			true,  		  true, 		   true,  		true, 		 false,  	    false,         false};

			// Store each bitmap
			ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

			for (int n = 0; n < pols.length; n++) {
				if (isAQI[n] == showAQI) {
					// A failure for one pollutant only drops that graph; the rest are still drawn.
					try {
						String pol = pols[n];
						JSONObject historic = aqi.getJSONObject("historic");

						long hourOffset = 0;

						long utime = aqi.getLong("time");
						if (aqi.has("xtime")) {
							long outime = aqi.getLong("xtime");
							hourOffset = (utime - outime)/3600;
							if (hourOffset < 0) hourOffset = 0;
						}


						// Same hour and offset computation as GraphModel.get; keep the two in
						// step.
						Date date = new Date((utime + 3600) * 1000);
						int uhour = date.getHours();

						if (historic.has(pol)) {
							Bitmap bmp1 = AirQualityGraph.gen(AirQualityGraph.getValues(historic, pol), w, h, fontSize, uhour, (int)hourOffset, model.activity().getString(polNames[n]), pol);
							// Every graph is scaled to exactly w x h, so the fixed y step below
							// lines them up.
							bitmaps.add(Bitmap.createScaledBitmap(bmp1, w, h, true));
						}

					} catch (OutOfMemoryError e) {
						XLog.nope();
						XLog.nope();
						XLog.nope();
						XLog.nope();
						XLog.nope();
						e.printStackTrace();
					} catch (Exception e) {
						XLog.nope();
						XLog.nope();
						XLog.nope();
						XLog.nope();
						XLog.nope();
					}
				}
			}

			// Compute the final bitmap size
			int n = bitmaps.size();
			// n graphs plus n-1 gaps. For example, h=176, vpad=17 and n=3 give 562. With n=0 the
			// result is -17, raised to 1.
			int fbh = Math.max(1, h * n + ((n-1) * vpad));

			// Join the bitmaps
			bmp = Bitmap.createBitmap(w, fbh, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bmp);
			Paint paint = new Paint();

			int y = 0;
			for (Bitmap b : bitmaps) {
				canvas.drawBitmap(b, 0, y, paint);
				y += h + vpad;

				// Each part is recycled once drawn, so the list's bitmaps cannot be reused
				// afterwards.
				b.recycle();
			}

		} catch (OutOfMemoryError e) {
			XLog.nope();
			XLog.nope();
			XLog.nope();
			XLog.nope();
			XLog.nope();
			e.printStackTrace();
			// On failure a 1x1 bitmap is returned instead of a partly drawn one.
			bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			XLog.nope();
			XLog.nope();
			XLog.nope();
			XLog.nope();
			XLog.nope();
			e.printStackTrace();

			bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		return bmp;
	}
}

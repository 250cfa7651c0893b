/*
 * Shows one widget's air-quality screen: current index, weather, wind, forecast, pollutant graphs,
 * sharing, sponsor and attribution blocks, an ad slot and pull-to-refresh. Android creates the
 * fragment, onCreate builds an AppModel for the widget ID passed to newInstance, and onCreateView
 * keeps the inflated root. Each refresh (refresh, onAqiUpdated, onRefreshFragment) rebuilds every
 * block from the model's current settings through initialize. The pull-to-refresh view is wired
 * once and then reused, and its spinner is stopped whenever data arrives or loading fails.
 */
package com.fendenex.aqicn.airwidget.views.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.fendenex.aqicn.airwidget.Asia.CityShareActivity;
import com.fendenex.aqicn.airwidget.Asia.R;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.Wind;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.common.i18n;
import com.fendenex.aqicn.airwidget.graphics.WidgetColors;
import com.fendenex.aqicn.airwidget.model.AppModel;
import com.fendenex.aqicn.airwidget.views.subviews.GraphViewController;
import com.fendenex.aqicn.airwidget.views.subviews.SponsorsView;
import com.fendenex.aqicn.airwidget.views.subviews.UpdateInfoView;
import com.fendenex.aqicn.airwidget.views.subviews.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollutantGraphFragment extends RefreshableFragment {

	private ViewPager mViewPager;
	private GraphViewController graphController;
	/**
	 * Full text handed to the share screen; it is rebuilt on every initialize and read only when
	 * the share label is clicked.
	 */
	private String mShareText;
	private View mView;
	private SponsorsView mSponsors = new SponsorsView();
	/**
	 * Chooses between the "no data" and "loading" empty screens when the model holds no AQI
	 * object.
	 */
	private boolean mIsDataLoadingFailed = false;
	/**
	 * Set only by setupSubMenu_pull2Refresh, so it stays null until the first initialize and is
	 * never replaced after that.
	 */
	private PullToRefreshScrollView mPullToRefreshView = null;
	/**
	 * Becomes true after the first ad arrives, so later refreshes stop hiding the ad block while
	 * it waits for a new ad.
	 */
	private boolean mAdMobInitialized = false;

	private static final String TAG = "[PollutantGraphFragment] ";

	private AppModel model = null;

	@Override
	public AppModel getModel() {
		return model;
	}

	/**
	 * Stores only widgetID and dataLoadingFailed; onCreate reads both back from these arguments.
	 */
	public static final PollutantGraphFragment newInstance(int widgetID,
			boolean dataLoadingFailed) {
		PollutantGraphFragment f = new PollutantGraphFragment();
		Bundle bdl = new Bundle(1);
		bdl.putInt("widgetID", widgetID);
		bdl.putBoolean("dataLoadingFailed", dataLoadingFailed);
		f.setArguments(bdl);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int widgetID = getArguments().getInt("widgetID");
		// A new model per fragment instance; every setup step reads settings through it, and
		// initialize does nothing while it is null.
		model = new AppModel(getActivity(), widgetID);
		// The "position" key is not written by newInstance, so getInt yields 0 unless the
		// arguments were given that key some other way.
		setPosition(getArguments().getInt("position"));
		mIsDataLoadingFailed = getArguments().getBoolean("dataLoadingFailed");

		mViewPager = (ViewPager) getActivity().findViewById(R.id.pager);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_pollutant_graph,
				container, false);
		// Kept so refresh can rebuild the blocks later without a view parameter.
		mView = rootView;
		return rootView;
	}

	@Override
	public void onStartRefreshingAQI() {
		// Requires setupSubMenu_pull2Refresh to have run, because the field is not null-checked
		// here.
		mPullToRefreshView.setRefreshing();
		XLog.nope();
	}

	@Override
	public void onRefreshFragment(boolean onStart) {
		XLog.nope();
		// Settings are reloaded before onAqiUpdated so the rebuilt blocks show the newest stored
		// data.
		model.reloadSettings();
		onAqiUpdated();
		if (mPullToRefreshView != null) {
			XLog.nope();
			mPullToRefreshView.onRefreshComplete();
		}
	}

	@Override
	public void onDataLoadingFailed() {
		XLog.nope();

		if (mPullToRefreshView != null) {
			mPullToRefreshView.onRefreshComplete();
		}
	}

	public void refresh() {
		initialize(mView);
	}

	/**
	 * Every step sits in its own try so that a failing block, for example a missing view, does not
	 * keep the blocks after it from being built. setupSubMenu_share runs first, and mShareText is
	 * cleared just before it, so text from a previous city never survives.
	 */
	private void initialize(View view) {
		if (model != null) {

			mShareText = "";

			try {
				setupSubMenu_share(view);
			} catch (Exception e) {
			}
			try {
				setupSubMenu_AdMob(view);
			} catch (Exception e) {
			}
			try {
				setupSubMenu_updateInfo(view);
			} catch (Exception e) {
			}
			try {
				setupSubMenu_pollutantGraphs(view);
			} catch (Exception e) {
			}
			try {
				setupSubMenu_pull2Refresh(view);
			} catch (Exception e) {
			}
			try {
				setupSubMenu_allSponsoredLinks(view);
			} catch (Exception e) {
			}
			try {
				setupSubMenu_cityExtraInformation(view);
			} catch (Exception e) {
			}
			try {
				setupSubMenu_cityAttribution(view);
			} catch (Exception e) {
			}
		}
	}

	private void setupSubMenu_pull2Refresh(View view) {

		// Wiring happens only once; later refreshes find the field set and skip this, so the
		// listener is never registered twice.
		if (mPullToRefreshView == null) {
			mPullToRefreshView = (PullToRefreshScrollView) view
					.findViewById(R.id.scroll);
			mPullToRefreshView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
						@Override
						public void onRefresh(
								PullToRefreshBase<ScrollView> refreshView) {

							// A refresh started in code through setRefreshing, as in
							// onStartRefreshingAQI, reports MANUAL_REFRESHING, so only a pull by
							// the user asks the model for a foreground reload.
							if (refreshView.getState() != PullToRefreshBase.State.MANUAL_REFRESHING) {
								XLog.nope();
								model.reloadAqiForeground();
							} else {
								XLog.nope();
							}

						}
					});

		}

	}

	/**
	 * Stops the spinner first, then rebuilds every block from the model.
	 */
	public void onAqiUpdated() {
		if (mPullToRefreshView != null) {
			XLog.nope();
			mPullToRefreshView.onRefreshComplete();
		}
		refresh();
	}

	private void setupSubMenu_allSponsoredLinks(View view) {
		// The same SponsorsView instance is reused across refreshes, unlike UpdateInfoView, which
		// is created anew each time.
		mSponsors.setup(model, view);
	}

	private void setupSubMenu_updateInfo(View view) {
		UpdateInfoView info = new UpdateInfoView();
		info.setup(model, view);
	}

	private void setupSubMenu_currentAqiInfo(View view) {

		try {

			JSONObject aqi = model.settings().getAQI();

			// With no AQI object, the scroll content is swapped for the empty screen and no other
			// field of this block is filled.
			if (aqi == null) {

				view.findViewById(R.id.scroll).setVisibility(View.GONE);
				view.findViewById(R.id.emtyscreen).setVisibility(View.VISIBLE);
				TextView msgView = (TextView) view
						.findViewById(R.id.emptyscreentext);
				ImageView iconView = (ImageView) view
						.findViewById(R.id.emptyscreenicon);

				if (mIsDataLoadingFailed) {
					XLog.nope();
					msgView.setText(Html.fromHtml(getString(R.string.no_data)));
					iconView.setImageDrawable(getResources().getDrawable(
							R.drawable.not_connected));

				} else {
					XLog.nope();
					msgView.setText(Html.fromHtml(getString(R.string.loading_data)));
					iconView.setImageDrawable(getResources().getDrawable(
							R.drawable.downloading));
				}
			} else {
				TextView weatherView = (TextView) view
						.findViewById(R.id.currentWeather);
				TextView msgView = (TextView) view
						.findViewById(R.id.currentAQImessage);
				TextView timeView = (TextView) view
						.findViewById(R.id.currentAQItime);
				TextView aqiView = (TextView) view
						.findViewById(R.id.currentAQIvalue);
				TextView descriptionView = (TextView) view
						.findViewById(R.id.currentAQIDescription);
				View colorLineView = view
						.findViewById(R.id.currentAQIDescriptionColor);

				view.findViewById(R.id.scroll).setVisibility(View.VISIBLE);
				view.findViewById(R.id.emtyscreen).setVisibility(View.GONE);

				if (aqi.has("aqi")) {
					String saqi = aqi.getString("aqi");
					int fgc = WidgetColors.fgColor(saqi);
					int bgc = WidgetColors.bgColor(saqi);
					SpannableString span = new SpannableString(saqi);
					span.setSpan(new ForegroundColorSpan(fgc), 0, saqi.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

					// Above API 7, the whole value view gets the background color; older versions
					// color only the text span.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
						aqiView.setBackgroundColor(bgc);
					else
						span.setSpan(new BackgroundColorSpan(bgc), 0,
								saqi.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

					aqiView.setText(span);
					colorLineView.setBackgroundColor(bgc);
				} else {
					aqiView.setBackgroundColor(Color.GRAY);
					aqiView.setText("-");
					colorLineView.setBackgroundColor(Color.WHITE);
				}

				String s = i18n.getAqiLabel(getActivity(), model.settings());
				msgView.setText(Html.fromHtml(s));
				// The length is taken from the HTML string, markup included, so a label of 21 or
				// more characters gets 22dip and a shorter one gets 28dip.
				msgView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						s.length() > 20 ? 22 : 28);

				timeView.setText(Html
						.fromHtml(i18n.getUpdateTimeLongString(aqi)));
				descriptionView.setText(Html.fromHtml(i18n.getAqiDescription(
						getActivity(), model.settings())));

				s = "<i>" + getString(R.string.now) + "</i>: ";

				if (aqi.has("ctemp")) {
					// org.json returns the text "null" for a JSON null, so this check shows "-"
					// instead of the word.
					if (aqi.getString("ctemp").compareTo("null") != 0) {
						if (model.settings().useCelcius())
							s += getString(R.string.temp_header) + ": <b>"
									+ aqi.getString("ctemp") + " &deg;C</b> ";
						else
							s += getString(R.string.temp_header) + ": <b>"
									+ i18n.convertToFahrenheit(aqi
											.getString("ctemp"))
									+ " &deg;F</b> ";
					} else {
						s += getString(R.string.temp_header) + ": - ";
					}

				}

				try {
					// -1 marks "no wind data", so the wind part is skipped unless cwind supplies a
					// speed of zero or more.
					double windSpeed = -1;
					double windDirection = 0;

					if (aqi.has("cwind")) {
						JSONArray wind = aqi.getJSONArray("cwind");
						windSpeed = wind.getDouble(0);
						windDirection = wind.getDouble(1);
					}

					if (windSpeed >= 0) {
						String[] dirs = { "N", "NNE", "NE", "ENE", "E", "ESE",
								"SE", "SSE", "S", "SSW", "SW", "WSW", "W",
								"WNW", "NW", "NNW" };

						// Picks the nearest of 16 compass sectors, each 22.5 degrees wide. For 100
						// degrees, 100/22.5 = 4.44, and adding .5 and truncating gives 4, which is
						// "E". For 350 degrees the result is 16, which wraps to 0, "N".
						int idx = (int) ((windDirection / 22.5) + .5);
						if (idx >= 16)
							idx -= 16;

						String direction = dirs[idx];

						// Chinese and Japanese: convert the compass letters
						// (N, S, E and W) to the corresponding characters
						// Eg: NNW => 北北西, NE => 北東, SSW => 南南西
						if (Util.getLang().compareTo("cn") == 0) {
							direction = direction.replace("N", "北")
									.replace("S", "南").replace("E", "东")
									.replace("W", "西");
						} else if (Util.getLang().compareTo("hk") == 0) {
							direction = direction.replace("N", "北")
									.replace("S", "南").replace("E", "東")
									.replace("W", "西");
						} else if (Util.getLang().compareTo("jp") == 0) {
							direction = direction.replace("N", "北")
									.replace("S", "南").replace("E", "東")
									.replace("W", "西");
						}

						// The converted speed is truncated to a whole number. A speed of exactly
						// zero is shown without a direction, because no direction applies when the
						// air is still.
						int speed = (int) Wind.windSpeedFromMs(windSpeed,
								model.settings().windUnit());
						String label = Wind.label(model.activity(), model
								.settings().windUnit());
						s += " - " + getString(R.string.wind_header) + ": <b>"
								+ speed + "</b> " + label;

						if (windSpeed > 0) {
							s += " (" + direction + ")";
						}
					}
				} catch (Exception e) {
				}

				if (aqi.has("forecast")) {
					try {
						JSONObject f = aqi.getJSONObject("forecast");
						// "l" and "h" hold the day's low and high in Celsius; each is converted on
						// its own when Fahrenheit is chosen.
						String min = f.getString("l");
						String max = f.getString("h");
						String forecasts;

						if (model.settings().useCelcius())
							forecasts = min + " - " + max + " &deg;C";
						else
							forecasts = i18n.convertToFahrenheit(min) + " - "
									+ i18n.convertToFahrenheit(max)
									+ " &deg;F";

						// Uses the forecast text in the user's language when present, falls back
						// to the "ten" key otherwise, and adds no text when neither key exists.
						if (f.has("t" + Util.getShortLang())) {
							forecasts += " - "
									+ f.get("t" + Util.getShortLang());
						} else if (f.has("ten")) {
							forecasts += " - " + f.get("ten");
						}
						s += "<br><small><i>" + getString(R.string.today)
								+ "</i>: " + forecasts + "</small>";
					} catch (Exception e) {
						XLog.nope();
					}
				}

				weatherView.setText(Html.fromHtml(s));
			}
		} catch (Exception e) {
			XLog.nope();
		}
	}

	private void setupSubMenu_share(View view) {
		TextView txtView = (TextView) view.findViewById(R.id.act_share_txt);

		JSONObject aqi = model.settings().getAQI();

		if (aqi != null && aqi.has("aqi")) {
			String aqit = "";

			try {
				aqit = aqi.getString("aqi");
			} catch (Exception e) {
			}

			String sp = Util.space();

			String prefixText = i18n.getCityAqiIs_Text(getActivity(),
					model.settings());
			mShareText = prefixText;
			// Built before mShareText is extended, so the label on screen quotes only the city
			// prefix, while the shared text also carries the AQI value, the update time and a
			// link.
			SpannableStringBuilder shareText = new SpannableStringBuilder(
					mShareText);

			mShareText += " (" + getString(R.string.__AQI) + ":" + aqit + ")"
					+ getString(R.string.point);

			mShareText += sp + "(" + i18n.getUpdateTimeLongString(aqi) + ")";

			Spanned prefix = Html.fromHtml("<i>"
					+ getString(R.string.act_share) + "</i> '");

			SpannableStringBuilder span = new SpannableStringBuilder(prefix);
			span.append(shareText + "'");

			// Links to the city's own page when the model knows its canonical name, and to the
			// site root otherwise.
			if (model.canonicalUrlName() != null) {
				mShareText += " - http://aqicn.org/city/"
						+ model.canonicalUrlName() + "/";
			} else {
				mShareText += " - http://aqicn.org";
			}

			txtView.setText(span);
			// mShareText is read at click time, so a click after a later refresh shares the newest
			// text.
			txtView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					trackClickEvent("share");

					Intent i1 = new Intent(getActivity(),
							CityShareActivity.class);
					i1.putExtra("url", model.settings().getWebWidgetURL());
					i1.putExtra("txt", mShareText);
					startActivityForResult(i1, 0);
				}
			});
		} else {

			mShareText = "";
			txtView.setText("");

		}
	}

	private void setupSubMenu_updateTimeInfo(View view) {
		long utime = model.settings().getUpdateTime();
		// A time of 0 means none is stored, and the label keeps whatever text it already had.
		if (utime != 0) {
			TextView txtView = (TextView) view
					.findViewById(R.id.historicDataUpdateTime);
			// Below a minute the result is given at minute resolution, and times older than a week
			// show as a date instead of a relative span.
			String reltime = DateUtils.getRelativeDateTimeString(getActivity(),
					utime, DateUtils.MINUTE_IN_MILLIS,
					DateUtils.WEEK_IN_MILLIS, 0).toString();
			txtView.setText("(" + getString(R.string.updated_xxx_ago)
					+ Util.space() + reltime + ")");
		}
	}

	private void setupSubMenu_pollutantGraphs(View view) {

		if (model.settings() != null) {

			XLog.nope();
			try {
				setupSubMenu_currentAqiInfo(view);
				setupSubMenu_updateTimeInfo(view);

				// A new controller is built on every refresh and replaces the previous one.
				graphController = new GraphViewController(model, view,
						getResources().getDisplayMetrics());
			} catch (Exception e) {
				XLog.nope();
				e.printStackTrace();
			}

		}

	}

	private void setupSubMenu_AdMob(final View view) {

		try {
			AdView adview;
			AdRequest adRequest;
			final View adBlock = view.findViewById(R.id.adViewBlock);

			// Before the first ad arrives, the block stays hidden on every refresh so an empty
			// slot is never shown.
			if (mAdMobInitialized == false) {
				adBlock.setVisibility(View.GONE);
			}

			if (model.settings().hasAds()) {
				adRequest = new AdRequest();
				adview = (AdView) view.findViewById(R.id.adView);

				adview.setAdListener(new AdListener() {

					@Override
					public void onReceiveAd(Ad ad) {
						mAdMobInitialized = true;
						adBlock.setVisibility(View.VISIBLE);
					}

					@Override
					public void onPresentScreen(Ad ad) {

					}

					@Override
					public void onLeaveApplication(Ad ad) {

					}

					// Hides the block again when a request fails, even after an earlier success.
					@Override
					public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
						adBlock.setVisibility(View.GONE);
					}

					@Override
					public void onDismissScreen(Ad ad) {

					}
				});

				adview.loadAd(adRequest);

			}
		} catch (Exception e) {
			XLog.nope();
		}
	}

	private void setupSubMenu_cityExtraInformation(final View view) {
		try {
			final View block = view.findViewById(R.id.stationInformationBlock);

			if (model.settings().hasCityExtraInfo() == false) {
				block.setVisibility(View.GONE);
			} else {
				block.setVisibility(View.VISIBLE);

				String info = model.settings().getCityExtraInfo();
				// DEVINFOX must be replaced before DEVINFO. DEVINFO is a prefix of DEVINFOX, so
				// the reverse order would turn every DEVINFOX into the DEVINFO value followed by a
				// stray "X".
				info = info.replaceAll("LANG", Util.getUrlEncodedLang());
				info = info.replaceAll("DEVINFOX", Util.getDataUrlExtraInfo(getActivity()));
				info = info.replaceAll("DEVINFO", Util.getUrlExtraInfoWithDevId(getActivity()));

				WebView extraInfo = (WebView) view
						.findViewById(R.id.stationInformation);
				extraInfo.loadDataWithBaseURL(null, info, "text/html", "utf-8",
						null);
			}
		} catch (Exception e) {
		}
	}

	private void setupSubMenu_cityAttribution(final View view) {
		final View attributionBlock = view.findViewById(R.id.attributionBlock);
		
		if (attributionBlock != null) {
			final View attributionIcon = view.findViewById(R.id.attributionIcon);
			
			if (attributionIcon != null) {
				try {
					String info = "";
					String url = "";
					JSONArray attributions = model.settings()
							.getCityAttributions();
					// With no attribution list, the block falls back to a generic "more
					// information" text that links to the city's canonical page, and it is hidden
					// entirely when that URL is also absent.
					if (attributions == null || attributions.length() == 0) {
						url = model.settings().getCityCanonicalURL();
						if (url != null) {
							attributionIcon.setVisibility(View.VISIBLE);
							info = model.activity().getString(R.string.act_viewgraph)+":<br>"+model.activity().getString(R.string.click_for_more_information);
						} else {
							attributionBlock.setVisibility(View.GONE);
							return;
						}
					} else {
						// The native icon is hidden here because each attribution may bring its
						// own image, which is added inline in the HTML.
						attributionIcon.setVisibility(View.GONE);
						String icons = "";
						for (int i = 0; i < attributions.length(); i++) {
							JSONObject attr = attributions.getJSONObject(i);
							String name = attr.getString("n");
							String lurl = attr.getString("u");
							// The first attribution's "u" becomes the link for the whole block;
							// later entries add only their names and icons.
							if (url.length() == 0)
								url = lurl;
							if (attr.has("i")) {
								String icon = attr.getString("i");
								if (icon.length() > 0) {
									XLog.nope();
									icons += " <img src='" + icon + "' style='float:left;padding-right:5px;'> ";

								}
							}
							info += name;
						}
						// Icons are placed before all the names so they float to the left of the
						// text.
						info = icons + info;

						info += ". <a href='" + url + "'>More information</a>...";
					}

					attributionBlock.setVisibility(View.VISIBLE);

					WebView webview = (WebView) view.findViewById(R.id.attributionText);
					WebSettings settings = webview.getSettings();
	
					// A color of 0 is fully transparent, so the layout's background shows through
					// the web view.
					webview.setBackgroundColor(0);

					// Text zoom exists only on API 14 and above; older versions render at the
					// default size.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						settings.setTextZoom(80);
					}

					webview.loadDataWithBaseURL(null, info, "text/html", "utf-8", null);

					// Copied into a final local so the touch listener below can capture it.
					final String finalUrl = url;

					webview.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							boolean consumed = false;
							// Only the finger-up event opens the browser and is consumed; every
							// other touch event returns false and passes on unchanged.
							if (event.getAction() == MotionEvent.ACTION_UP) {
								trackClickEvent("attribution");
								model.launchBrowser(finalUrl, true);
								consumed = true;
							}

							return consumed;
						}
					});
					
				} catch(Exception e) {
					// Any JSON or view failure hides the whole attribution block rather than
					// showing partial content.
					XLog.nope();
					attributionBlock.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Name reported for this screen.
	 */
	@Override
	public String getFragmentName() {
		return "PollutantGraph";
	}

}

/*
 * Gives the app one lazily created analytics tracker that callers get through tracker(). The
 * synchronized getter makes concurrent first calls share a single instance.
 */
package com.fendenex.aqicn.airwidget.Asia;

import android.app.Application;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

/**
 * AirQualityApplication is singleton enabling to use google analytics
 */
public class AirQualityApplication extends Application {
    private Tracker mTracker;

    synchronized public Tracker tracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            String trackingId = "UA-00000000-0";
            mTracker = analytics.getTracker(trackingId);
        }
        return mTracker;
    }
}

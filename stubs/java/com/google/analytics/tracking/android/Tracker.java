// Stand-in for the Google Analytics v3 SDK (not on Maven Central): a tracker that sends nothing.
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> params) {
    }
}

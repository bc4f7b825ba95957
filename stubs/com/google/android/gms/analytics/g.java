// Stands in for Google Analytics (short name of Tracker): sends each hit built by d.a_2 / d.b_2
// to its GoogleAnalytics instance, which only records it.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class g {
    private final c analytics;
    private final String trackingId;
    private String screenName;

    g(c analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    /** enableAutoActivityTracking: the stand-in sends no hit by itself, so there is nothing to turn on */
    public void c(boolean enabled) {
    }

    /** setScreenName: kept and added to every later hit */
    public synchronized void a(String screenName) {
        this.screenName = screenName;
    }

    /** send */
    public synchronized void a(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("trackingId", trackingId);
        if (screenName != null) {
            hit.put("screen", screenName);
        }
        analytics.record(hit);
    }

}

// Stands in for Google Analytics (Tracker): sends each hit built by HitBuilders to its
// GoogleAnalytics instance, which only records it.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;
    private String screenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    /** The stand-in sends no hit by itself, so there is nothing to turn on. */
    public void enableAutoActivityTracking(boolean enabled) {
    }

    /** Kept and added to every later hit. */
    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        // Adds trackingId and screen under plain keys, unlike the real tracker's &tid and &cd
        // parameters.
        hit.put("trackingId", trackingId);
        if (screenName != null) {
            hit.put("screen", screenName);
        }
        analytics.record(hit);
    }
}

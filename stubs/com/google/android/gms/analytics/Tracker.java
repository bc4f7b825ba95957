// Stands in for Google Analytics (Tracker); the work is in its short name g.
package com.google.android.gms.analytics;

public class Tracker extends g {

    Tracker(c analytics, String trackingId) {
        super(analytics, trackingId);
    }
}

// Stands in for Google Analytics (short name of GoogleAnalytics): the app's single analytics
// instance. Nothing is sent anywhere; every hit is kept in memory.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class c {
    private static GoogleAnalytics instance;

    final Context context;
    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    c(Context context) {
        this.context = context;
    }

    /** getInstance: one instance per application */
    public static synchronized GoogleAnalytics a(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new GoogleAnalytics(app);
        }
        return instance;
    }

    /** reportActivityStart: no hit of its own, as no tracker reports activities by itself here */
    public void a(Activity activity) {
    }

    /** reportActivityStop */
    public void c(Activity activity) {
    }

    void record(Map<String, String> hit) {
        hits.add(hit);
    }

    /** Every hit the trackers sent, oldest first. */
    public List<Map<String, String>> getHits() {
        synchronized (hits) {
            return new ArrayList<Map<String, String>>(hits);
        }
    }
}

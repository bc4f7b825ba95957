/*
 * Custom Android Application that publishes itself through a static instance and lazily builds
 * shared services for the rest of the app. getTracker creates at most one Google Analytics Tracker
 * per TrackerType and caches it in the trackers map, while getClient creates a single Volley
 * RequestQueue on first use. attachBaseContext installs MultiDex before onCreate runs.
 */
package co.mirivik.app.talkey;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ApplicationManager is custom application class.
 */

public class ApplicationManager extends Application {

    private static ApplicationManager instance;
    private RequestQueue client;
    public static ArrayList<String> keywords;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run for the process.
        instance = this;
    }

    public synchronized Tracker getTracker(TrackerType trackerId) {
        // The synchronized method makes the check and the put one step, so two callers asking for
        // the same type get the same cached Tracker.
        if (!trackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerType.APP_TRACKER) {
                // Only APP_TRACKER uses an inline property id; the other types load their settings
                // from XML resources.
                t = analytics.newTracker("UA-00000000-0");
            } else if (trackerId == TrackerType.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                // ECOMMERCE_TRACKER and any other value not matched above fall through to the
                // ecommerce configuration.
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }

            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes from secondary dex files
        // can be loaded during start-up.
        MultiDex.install(this);
    }

    public static synchronized ApplicationManager getInstance() {
        return instance;
    }

    public RequestQueue getClient() {
        if (client == null) {
            // Built from the application context, so the queue does not keep an Activity alive.
            client = Volley.newRequestQueue(getApplicationContext());
        }
        return client;
    }

    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();
}

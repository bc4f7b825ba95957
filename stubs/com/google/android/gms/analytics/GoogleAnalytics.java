// Stands in for Google Analytics (GoogleAnalytics): the app's single analytics instance. It hands
// out trackers that record their hits in memory; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    final Context context;
    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    GoogleAnalytics(Context context) {
        this.context = context;
    }

    /** One instance per application. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the instance, where the real getInstance keeps
        // one for the process.
        if (instance == null || instance.context != app) {
            instance = new GoogleAnalytics(app);
        }
        return instance;
    }

    /** No hit of its own, as no tracker reports activities by itself here. */
    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /** Reads the tracking id ("ga_trackingId" string item) from the tracker's xml resource. */
    public Tracker newTracker(int configResId) {
        String trackingId = "";
        try {
            XmlResourceParser parser = context.getResources().getXml(configResId);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
            parser.close();
        } catch (Exception e) {
            // a config that can't be read leaves the tracker without an id
        }
        return new Tracker(this, trackingId);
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

// Stands in for Google Analytics (GoogleAnalytics): hands out trackers that record their hits
// in memory; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics extends c {

    GoogleAnalytics(Context context) {
        super(context);
    }

    public static GoogleAnalytics getInstance(Context context) {
        return c.a(context);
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
}

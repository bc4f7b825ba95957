/*
 * Sends screen views and events to a Google Analytics tracker taken from the application object,
 * and reports activity starts and stops for session tracking. Each send builds its hit on a new
 * thread, so callers return at once, and any exception inside that thread is printed and dropped.
 * Screen views lock the shared tracker because the screen name is set on it and then sent. Event
 * hits are sent without setting or locking anything.
 */
package co.mirivik.app.talkey.service;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import co.mirivik.app.talkey.ApplicationManager;

public class AnalyticsTracker {

    /**
     * Checked by every tracking and session method; while it is false they return without doing
     * anything. It starts true.
     */
    private boolean enabled = true;
    private Tracker tracker;

    public AnalyticsTracker(Application App){
        // The cast requires the Application passed in to be an ApplicationManager; any other
        // Application throws ClassCastException here.
        tracker = ((ApplicationManager) App).getTracker(ApplicationManager.TrackerType.APP_TRACKER);
        tracker.enableAutoActivityTracking(true);
    }


    /**
     * Because setScreenName stays on the tracker, hits sent after this one, events included, also
     * carry the last screen name set.
     */
    public void trackScreen(final String screenName){
        if(enabled) {
            Thread trackNow = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // One screen at a time sets the shared tracker's name and sends under it.
                        synchronized (tracker) {
                            tracker.setScreenName(screenName);
                            tracker.send(new HitBuilders.ScreenViewBuilder().build());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            trackNow.start();

        }
    }


    public void trackEvent(final String category, final String action, final String label){

        if(enabled) {
            Thread trackNow = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory(category)
                                .setAction(action)
                                .setLabel(label)
                                .build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // If the thread cannot be started, the exception is swallowed and the event is lost
            // without trace.
            try{
                trackNow.start();
            }catch(Exception e){

            }
        }
    }


    /**
     * Same as trackEvent, plus val as the event's numeric value.
     */
    public void trackEventWithValue(final String category, final String action, final String label, final int val){

        if(enabled) {
            Thread trackNow = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory(category)
                                .setAction(action)
                                .setLabel(label)
                                .setValue(val)
                                .build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            try{
                trackNow.start();
            }catch(Exception e){

            }
        }
    }

    public void startSession(Activity activity){
        // Runs on the caller's thread, unlike the tracking methods.
        if(enabled)
            GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }

    public void stopSession(Activity activity){
        if(enabled)
            GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }


}

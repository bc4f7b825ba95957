/*
 * Stand-in for the Facebook SDK 3.x UiLifecycleHelper: keeps an active Session for the activity
 * and keeps the activity's callback on it while the activity lives. The stand-in's login shows no
 * activity of its own, so no activity result belongs to it.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Activity activity;
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = new Session(activity);
            Session.setActiveSession(session);
        }
        session.addCallback(callback);
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(callback);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
    }

    public void onDestroy() {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(callback);
        }
    }

    /**
     * Stores nothing in outState, where the SDK saves the active session there for onCreate to
     * restore.
     */
    public void onSaveInstanceState(Bundle outState) {
    }
}

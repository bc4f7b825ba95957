/*
 * Stand-in for Play services, short name of WearableListenerService: the stand-in link starts it
 * with one data or message event in the intent, and it calls a(g) onDataChanged or a(m)
 * onMessageReceived with it, then stops.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class s extends Service {
    static final String BIND_LISTENER_INTENT_ACTION = "com.google.android.gms.wearable.BIND_LISTENER";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Object event = intent == null ? null : WearableLink.eventFrom(intent);
        if (event instanceof g) {
            a((g) event);
            ((g) event).release();
        } else if (event instanceof m) {
            a((m) event);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void a(g dataEvents) {
    }

    public void a(m messageEvent) {
    }
}

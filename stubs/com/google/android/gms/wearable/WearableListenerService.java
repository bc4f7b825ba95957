/*
 * Stand-in for Play services' WearableListenerService: the stand-in link starts it with one data
 * or message event in the intent, and it calls onDataChanged or onMessageReceived with it, then
 * stops.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    public static final String BIND_LISTENER_INTENT_ACTION = "com.google.android.gms.wearable.BIND_LISTENER";

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, whereas Play services binds to the real service; here the events
        // arrive only through onStartCommand.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Object event = intent == null ? null : WearableLink.eventFrom(intent);
        if (event instanceof DataEventBuffer) {
            onDataChanged((DataEventBuffer) event);
            ((DataEventBuffer) event).release();
        } else if (event instanceof MessageEvent) {
            onMessageReceived((MessageEvent) event);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}

package com.google.android.gms.wearable;

/**
 * Stand-in for Play services, short name of WearableListenerService: a(g) onDataChanged, a(m)
 * onMessageReceived.
 */
public abstract class s extends WearableListenerService {

    @Override
    public final void onDataChanged(DataEventBuffer dataEvents) {
        a((g) dataEvents);
    }

    @Override
    public final void onMessageReceived(MessageEvent messageEvent) {
        a((m) messageEvent);
    }

    public void a(g dataEvents) {
    }

    public void a(m messageEvent) {
    }
}

/*
 * Stand-in for the Play services Wearable data layer link (no vendor counterpart): keeps the data
 * items in memory by path and hands each changed item, and each message, to this app's own
 * listener services (those declared for WearableListenerService.BIND_LISTENER_INTENT_ACTION),
 * found through the PackageManager and started with the event in the intent, as the link to the
 * other device would. Its node list holds one watch; Wearable.setWatchConnected(false) empties
 * it, and items put meanwhile reach the listeners when the watch is back.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class WearableLink {
    static final String LOCAL_NODE_ID = "5f3c2a91";
    static final Node WATCH = new Node("9d41e7b0");

    static final String EXTRA_KIND = "com.google.android.gms.wearable.EVENT_KIND";
    static final String KIND_DATA = "data";
    static final String KIND_MESSAGE = "message";
    static final String EXTRA_TYPE = "com.google.android.gms.wearable.EVENT_TYPE";
    static final String EXTRA_URI = "com.google.android.gms.wearable.URI";
    static final String EXTRA_DATA = "com.google.android.gms.wearable.DATA";

    private static final Map<String, DataItem> items = new HashMap<>();
    private static final List<Intent> pending = new ArrayList<>();
    private static boolean watchConnected = true;
    private static Context appContext;
    private static int nextRequestId = 1;

    private WearableLink() {
    }

    static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    static synchronized List<Node> connectedNodes() {
        return watchConnected ? Collections.singletonList(WATCH) : Collections.<Node>emptyList();
    }

    static synchronized void setWatchConnected(boolean connected) {
        watchConnected = connected;
        if (connected && appContext != null) {
            List<Intent> queued = new ArrayList<>(pending);
            pending.clear();
            for (Intent event : queued) {
                deliver(appContext, event);
            }
        }
    }

    /** Stores the item under its path; a listener hears of it only when its content changed. */
    static synchronized DataItem put(Context context, PutDataRequest request) {
        Uri uri = new Uri.Builder().scheme("wear").authority(LOCAL_NODE_ID)
                .path(request.getPath()).build();
        DataItem item = new DataItem(uri, request.getDataMap());
        DataItem old = items.put(request.getPath(), item);
        if (old == null || !old.getDataMap().equals(item.getDataMap())) {
            Intent event = new Intent();
            event.putExtra(EXTRA_KIND, KIND_DATA);
            event.putExtra(EXTRA_TYPE, DataEvent.TYPE_CHANGED);
            event.putExtra(EXTRA_URI, uri.toString());
            event.putExtra(EXTRA_DATA, item.getDataMap().toBundle());
            deliver(context, event);
        }
        return item;
    }

    /** Returns the request id, or -1 when the node is not connected. */
    static synchronized int sendMessage(Context context, String nodeId) {
        boolean known = false;
        for (Node node : connectedNodes()) {
            known |= node.getId().equals(nodeId);
        }
        if (!known) {
            return -1;
        }
        int requestId = nextRequestId++;
        Intent event = new Intent();
        event.putExtra(EXTRA_KIND, KIND_MESSAGE);
        deliver(context, event);
        return requestId;
    }

    private static void deliver(Context context, Intent event) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (!watchConnected) {
            pending.add(event);
            return;
        }
        Intent query = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION);
        query.setPackage(appContext.getPackageName());
        for (ResolveInfo info : appContext.getPackageManager().queryIntentServices(query, 0)) {
            Intent start = new Intent(event);
            start.setAction(WearableListenerService.BIND_LISTENER_INTENT_ACTION);
            start.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
            appContext.startService(start);
        }
    }

    /** Rebuilds the event a listener service was started with. */
    static Object eventFrom(Intent intent) {
        String kind = intent.getStringExtra(EXTRA_KIND);
        if (KIND_DATA.equals(kind)) {
            DataItem item = new DataItem(Uri.parse(intent.getStringExtra(EXTRA_URI)),
                    DataMap.fromBundle(intent.getBundleExtra(EXTRA_DATA)));
            return new DataEventBuffer(Collections.singletonList(
                    new DataEvent(intent.getIntExtra(EXTRA_TYPE, DataEvent.TYPE_CHANGED), item)));
        } else if (KIND_MESSAGE.equals(kind)) {
            return new MessageEvent();
        }
        return null;
    }
}

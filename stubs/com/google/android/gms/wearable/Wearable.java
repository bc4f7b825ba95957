/*
 * Stand-in for Play services' Wearable: the data layer's API and its DataApi, MessageApi and
 * NodeApi on the stand-in link. setWatchConnected is the stand-in's one setting: false empties
 * the node list (no watch paired or in reach), true brings the watch back.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public class Wearable {
    public static final Api API = new Api("Wearable.API");
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();

    public static void setWatchConnected(boolean connected) {
        WearableLink.setWatchConnected(connected);
    }
}

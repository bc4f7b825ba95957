package com.google.android.gms.wearable;

/**
 * Stand-in for Play services' Wearable Node: a device reachable over the data layer.
 */
public class Node {
    private final String id;
    private final String displayName;

    Node(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isNearby() {
        return true;
    }
}

/*
 * Stand-in for Play services' Wearable Node: a device reachable over the data layer.
 */
package com.google.android.gms.wearable;

public class Node {
    private final String id;

    Node(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

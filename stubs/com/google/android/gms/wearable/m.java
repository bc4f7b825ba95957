package com.google.android.gms.wearable;

/**
 * Stand-in for Play services, short name of MessageEvent.
 */
public class m extends MessageEvent {
    m(int requestId, String path, byte[] data, String sourceNodeId) {
        super(requestId, path, data, sourceNodeId);
    }
}

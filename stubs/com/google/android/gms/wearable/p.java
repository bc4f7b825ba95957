package com.google.android.gms.wearable;

/**
 * Stand-in for Play services, short name of PutDataMapRequest: a(path) create, a() getDataMap,
 * b() asPutDataRequest.
 */
public class p extends PutDataMapRequest {
    p(String path) {
        super(path);
    }

    public static p a(String path) {
        return new p(path);
    }

    public j a() {
        return getDataMap();
    }

    public PutDataRequest b() {
        return asPutDataRequest();
    }
}

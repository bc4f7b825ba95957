/*
 * Stand-in for Play services, short name of PutDataMapRequest: a DataMap being filled for one
 * path. a(path) create, a() getDataMap, b() asPutDataRequest (a snapshot of the map as it stands
 * now).
 */
package com.google.android.gms.wearable;

public class p {
    private final String path;
    private final j dataMap = new j();

    p(String path) {
        if (path == null || !path.startsWith("/")) {
            throw new IllegalArgumentException("A data item path must start with '/': " + path);
        }
        this.path = path;
    }

    public static p a(String path) {
        return new p(path);
    }

    public j a() {
        return dataMap;
    }

    public PutDataRequest b() {
        DataMap copy = new j();
        copy.putAll(dataMap);
        return new PutDataRequest(path, copy);
    }
}

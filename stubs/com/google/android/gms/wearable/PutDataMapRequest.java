package com.google.android.gms.wearable;

/**
 * Stand-in for Play services' Wearable PutDataMapRequest: a DataMap being filled for one path.
 * Short name: wearable.p; create() gives one of those.
 */
public class PutDataMapRequest {
    private final String path;
    private final j dataMap = new j();

    PutDataMapRequest(String path) {
        if (path == null || !path.startsWith("/")) {
            throw new IllegalArgumentException("A data item path must start with '/': " + path);
        }
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new p(path);
    }

    public j getDataMap() {
        return dataMap;
    }

    public String getPath() {
        return path;
    }

    /** A snapshot of the map as it stands now. */
    public PutDataRequest asPutDataRequest() {
        DataMap copy = new j();
        copy.putAll(dataMap);
        return new PutDataRequest(path, copy);
    }
}

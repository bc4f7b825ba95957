package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Stand-in for Play services' Wearable DataItem: a path-addressed item of the data layer
 * (wear://node/path) and its content. b() is the short name of getUri().
 */
public class DataItem {
    private final Uri uri;
    private final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }

    DataMap getDataMap() {
        return dataMap;
    }

    public Uri b() {
        return getUri();
    }

    @Override
    public String toString() {
        return "DataItem{" + uri + "}";
    }
}

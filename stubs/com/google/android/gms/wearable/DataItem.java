/*
 * Stand-in for Play services' Wearable DataItem: a path-addressed item of the data layer
 * (wear://node/path) and its content.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {
    private final Uri uri;
    private final DataMap dataMap;

    DataItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    DataMap getDataMap() {
        return dataMap;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "DataItem{" + uri + "}";
    }
}

package com.google.android.gms.wearable;

/**
 * Stand-in for Play services' Wearable DataMapItem: the DataMap view of a data item. Short name:
 * wearable.k; fromDataItem gives one of those.
 */
public class DataMapItem {
    private final DataItem item;

    DataMapItem(DataItem item) {
        this.item = item;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new k(item);
    }

    /** A copy of the item's content. */
    public j getDataMap() {
        j copy = new j();
        copy.putAll(item.getDataMap());
        return copy;
    }

    public android.net.Uri getUri() {
        return item.getUri();
    }
}
